package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** SnmpDaemon sends the supervisor's warnings as traps to the hosts of the settings. */
public class SnmpDaemonTest {

	private String[] was;

	@After
	public void resetSettings() {
		if (was != null)
			MailerDaemonTest.set(was);
	}

	@Test
	public void warningTrapArrives() throws Exception {
		DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		Snmp receiver = new Snmp(udp);
		final BlockingQueue traps = new LinkedBlockingQueue();
		receiver.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent e) {
				traps.add(e.getPDU());
			}
		});
		receiver.listen();
		was = MailerDaemonTest.set(new String[] { "runtime.log.path:target/log",
				"snmp.recipients:127.0.0.1:" + udp.getListenAddress().getPort(), "snmp.interval:1", "snmp.filter:320",
				"snmp.maxseverity:1" });

		MvxSupervisor sup = MvxSupervisor.construct(6591);
		sup.addWarning("1", "320", "Supervisor does not answer", "Supervisor", "", "", "", "");
		sup.addWarning("1", "321", "Server is down", "Server", "", "127.0.0.1:6600", "vmStatus", "down");
		SnmpDaemon daemon = new SnmpDaemon(sup);
		daemon.start();
		// wake it from its interval for one last round, as a shutdown does
		while (daemon.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		daemon.setCondemned(true);
		daemon.interrupt();

		PDUv1 trap = (PDUv1) traps.poll(30, TimeUnit.SECONDS);
		assertNotNull(trap);
		assertEquals(PDU.V1TRAP, trap.getType());
		assertEquals(320, trap.getSpecificTrap());
		String text = trap.getVariable(new OID("1.3.6.1.4.1.21070.1.3.2.2")).toString();
		assertTrue(text, text.startsWith("1;320;Supervisor does not answer;Supervisor;"));
		daemon.join(10000);
		assertEquals(0, traps.size()); // 321 is not in the filter
		receiver.close();
	}
}

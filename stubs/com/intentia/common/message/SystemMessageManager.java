// Stand-in for SystemMessageManager of Intentia's common message library
// (com.intentia.common.message), which no registry serves: sends SystemTraps to the configured
// hosts ("host" or "host:port", port 162 by default, community "public") over UDP; the SNMP
// encoding is done by org.snmp4j.
package com.intentia.common.message;

import java.io.IOException;
import java.net.InetAddress;

import mvx.util.KQLOG;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SystemMessageManager {

	private static SystemMessageManager instance = new SystemMessageManager();

	private String[] hosts = new String[0];

	public static SystemMessageManager getInstance() {
		return instance;
	}

	public synchronized void setHosts(String[] hosts) {
		this.hosts = hosts == null ? new String[0] : hosts;
	}

	/**
	 * Sends the trap to every host; a host that can not be reached is logged and skipped.
	 */
	public synchronized void send(SystemTrap trap) {
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			PDUv1 pdu = trap.toPDU();
			pdu.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
			for (int i = 0; i < hosts.length; i++) {
				String host = hosts[i].trim();
				String port = "162";
				int ix = host.lastIndexOf(':');
				if (ix > 0 && host.indexOf(':') == ix) {
					port = host.substring(ix + 1);
					host = host.substring(0, ix);
				}
				Address address = GenericAddress.parse("udp:" + host + "/" + port);
				if (address == null) {
					KQLOG.E("SystemMessageManager: invalid or unknown trap host " + hosts[i]);
					continue;
				}
				try {
					CommunityTarget target = new CommunityTarget();
					target.setCommunity(new OctetString("public"));
					target.setVersion(SnmpConstants.version1);
					target.setAddress(address);
					snmp.send(pdu, target);
				} catch (IOException e) {
					KQLOG.E("SystemMessageManager: can not send trap to " + hosts[i] + ": " + e);
				}
			}
		} catch (IOException e) {
			KQLOG.E("SystemMessageManager: can not send trap: " + e);
		} finally {
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

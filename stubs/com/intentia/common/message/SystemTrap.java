// Stand-in for SystemTrap of Intentia's common message library (com.intentia.common.message),
// which no registry serves: an SNMP trap to send with SystemMessageManager. It is sent as an
// SNMPv1 trap under Intentia's enterprise number 21070: enterprise 1.3.6.1.4.1.21070.1.3.<type>,
// generic trap enterpriseSpecific, specific trap = id, and the added variables as octet strings.
package com.intentia.common.message;

import java.lang.management.ManagementFactory;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SystemTrap {

	/** Intentia's enterprise subtree for system traps. */
	static final String ENTERPRISE = "1.3.6.1.4.1.21070.1.3.";

	private int type;
	private int id;
	/** Time stamp in 1/100 s; 0 takes the time the VM has been up. */
	private long timestamp;
	/** String[] {oid, value} */
	private Vector variables = new Vector();

	public SystemTrap(int type, int severity, int id, long timestamp) {
		this.type = type;
		this.id = id;
		this.timestamp = timestamp;
	}

	public void addVariable(String oid, String value) {
		variables.addElement(new String[] { oid, value });
	}

	/** The trap as an SNMPv1 PDU (agent address is set by the sender). */
	PDUv1 toPDU() {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(ENTERPRISE + type));
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(id);
		pdu.setTimestamp(timestamp != 0 ? timestamp : ManagementFactory.getRuntimeMXBean().getUptime() / 10);
		for (int i = 0; i < variables.size(); i++) {
			String[] v = (String[])variables.elementAt(i);
			pdu.add(new VariableBinding(new OID(v[0]), new OctetString(v[1])));
		}
		return pdu;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("SystemTrap(type=" + type + ",id=" + id);
		for (int i = 0; i < variables.size(); i++) {
			String[] v = (String[])variables.elementAt(i);
			sb.append(',').append(v[0]).append('=').append(v[1]);
		}
		return sb.append(')').toString();
	}
}

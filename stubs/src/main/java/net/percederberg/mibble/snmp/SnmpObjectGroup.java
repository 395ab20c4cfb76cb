/*
 * Stand-in for Mibble's SnmpObjectGroup (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpObjectGroup extends MibType {
	public SnmpObjectGroup() {
		super("OBJECT-GROUP");
	}
}

/*
 * Stand-in for Mibble's SnmpNotificationGroup (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpNotificationGroup extends MibType {
	public SnmpNotificationGroup() {
		super("NOTIFICATION-GROUP");
	}
}

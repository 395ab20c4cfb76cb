/*
 * Stand-in for Mibble's SnmpNotificationType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpNotificationType extends MibType {
	public SnmpNotificationType() {
		super("NOTIFICATION-TYPE");
	}
}

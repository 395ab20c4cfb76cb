/*
 * Stand-in for Mibble's SnmpObjectIdentity (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpObjectIdentity extends MibType {
	public SnmpObjectIdentity() {
		super("OBJECT-IDENTITY");
	}
}

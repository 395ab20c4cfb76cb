/*
 * Stand-in for Mibble's SnmpModuleCompliance (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpModuleCompliance extends MibType {
	public SnmpModuleCompliance() {
		super("MODULE-COMPLIANCE");
	}
}

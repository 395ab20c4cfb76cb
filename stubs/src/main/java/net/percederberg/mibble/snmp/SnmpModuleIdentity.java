/*
 * Stand-in for Mibble's SnmpModuleIdentity (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpModuleIdentity extends MibType {
	public SnmpModuleIdentity() {
		super("MODULE-IDENTITY");
	}
}

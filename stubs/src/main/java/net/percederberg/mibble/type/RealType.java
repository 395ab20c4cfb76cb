/*
 * Stand-in for Mibble's RealType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class RealType extends MibType {
	public RealType() {
		super("REAL");
	}
}

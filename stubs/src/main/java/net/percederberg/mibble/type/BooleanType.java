/*
 * Stand-in for Mibble's BooleanType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class BooleanType extends MibType {
	public BooleanType() {
		super("BOOLEAN");
	}
}

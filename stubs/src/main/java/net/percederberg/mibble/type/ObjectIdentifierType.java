/*
 * Stand-in for Mibble's ObjectIdentifierType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class ObjectIdentifierType extends MibType {
	public ObjectIdentifierType() {
		super("OBJECT IDENTIFIER");
	}
}

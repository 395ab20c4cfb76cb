/*
 * Stand-in for Mibble's SequenceType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class SequenceType extends MibType {
	public SequenceType() {
		super("SEQUENCE");
	}
}

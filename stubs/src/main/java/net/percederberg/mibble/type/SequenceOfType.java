/*
 * Stand-in for Mibble's SequenceOfType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class SequenceOfType extends MibType {
	public SequenceOfType() {
		super("SEQUENCE OF");
	}
}

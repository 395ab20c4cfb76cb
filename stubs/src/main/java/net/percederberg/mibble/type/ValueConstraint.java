/*
 * Stand-in for Mibble's ValueConstraint (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.value.NumberValue;

public class ValueConstraint implements Constraint {
	private NumberValue value;

	public ValueConstraint(NumberValue value) {
		this.value = value;
	}

	public NumberValue getValue() {
		return value;
	}
}

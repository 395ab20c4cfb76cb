/*
 * Stand-in for Mibble's ValueRangeConstraint (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.value.NumberValue;

public class ValueRangeConstraint implements Constraint {
	private NumberValue lower;
	private NumberValue upper;

	public ValueRangeConstraint(NumberValue lower, NumberValue upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public NumberValue getLowerBound() {
		return lower;
	}

	public NumberValue getUpperBound() {
		return upper;
	}
}

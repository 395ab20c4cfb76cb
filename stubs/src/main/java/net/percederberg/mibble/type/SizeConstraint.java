/*
 * Stand-in for Mibble's SizeConstraint (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import java.util.List;

/** SIZE of a string: its allowed lengths, each a ValueConstraint or a ValueRangeConstraint. */
public class SizeConstraint implements Constraint {
	private List<Constraint> values;

	public SizeConstraint(List<Constraint> values) {
		this.values = values;
	}

	public List<Constraint> getValues() {
		return values;
	}
}

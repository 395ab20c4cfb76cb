/*
 * Stand-in for Mibble's CompoundConstraint (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import java.util.List;

/** Alternatives: the named numbers of an INTEGER, or its ranges and values. */
public class CompoundConstraint implements Constraint {
	private List<Constraint> list;

	public CompoundConstraint(List<Constraint> list) {
		this.list = list;
	}

	public List<Constraint> getConstraintList() {
		return list;
	}
}

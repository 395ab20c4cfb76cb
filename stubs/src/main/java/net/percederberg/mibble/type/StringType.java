/*
 * Stand-in for Mibble's StringType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** OCTET STRING, and the types made of one (DisplayString, IpAddress, Opaque). */
public class StringType extends MibType {
	private Constraint constraint;

	public StringType(Constraint constraint) {
		super("OCTET STRING");
		this.constraint = constraint;
	}

	/** null or a SizeConstraint. */
	public Constraint getConstraint() {
		return constraint;
	}
}

/*
 * Stand-in for Mibble's IntegerType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/** INTEGER and the integer types of SNMP (Integer32, Counter, Gauge, TimeTicks, ...). */
public class IntegerType extends MibType {
	private Constraint constraint;
	private MibValueSymbol[] symbols;

	public IntegerType(Constraint constraint, MibValueSymbol[] symbols) {
		super("INTEGER");
		this.constraint = constraint;
		this.symbols = symbols;
	}

	/** null, a ValueConstraint, a ValueRangeConstraint, or a CompoundConstraint of them. */
	public Constraint getConstraint() {
		return constraint;
	}

	/** The named numbers. */
	public MibValueSymbol[] getAllSymbols() {
		return symbols;
	}
}

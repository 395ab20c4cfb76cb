/*
 * Stand-in for Mibble's SnmpObjectType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpObjectType extends MibType {
	private MibType syntax;
	private String units;
	private SnmpAccess access;
	private Object defaultValue;

	public SnmpObjectType(MibType syntax, String units, SnmpAccess access, Object defaultValue) {
		super("OBJECT-TYPE");
		this.syntax = syntax;
		this.units = units;
		this.access = access;
		this.defaultValue = defaultValue;
	}

	/** A table is a SequenceOfType, its row a SequenceType. */
	public MibType getSyntax() {
		return syntax;
	}

	public String getUnits() {
		return units;
	}

	public SnmpAccess getAccess() {
		return access;
	}

	/** DEFVAL: a number (of a named number too), a string, or null. */
	public Object getDefaultValue() {
		return defaultValue;
	}
}

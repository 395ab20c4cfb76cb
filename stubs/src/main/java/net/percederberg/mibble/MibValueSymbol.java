/*
 * Stand-in for Mibble's MibValueSymbol (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.List;

/**
 * A named value: an OID node (value: the dotted OID, children: the symbols below it, in OID order)
 * or a named number of an INTEGER (value: a NumberValue).
 */
public class MibValueSymbol {
	private String name;
	private Object value;
	private MibType type;
	List<MibValueSymbol> children = new ArrayList<MibValueSymbol>();

	public MibValueSymbol(String name, Object value, MibType type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public MibType getType() {
		return type;
	}

	public int getChildCount() {
		return children.size();
	}

	public MibValueSymbol getChild(int index) {
		return children.get(index);
	}

	public String toString() {
		return name + " " + value;
	}
}

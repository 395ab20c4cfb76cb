/*
 * Stand-in for Mibble's NumberValue (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.value;

public class NumberValue {
	private Number value;

	public NumberValue(Number value) {
		this.value = value;
	}

	public Object toObject() {
		return value;
	}
}

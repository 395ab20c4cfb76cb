/*
 * Stand-in for Mibble's MibType (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble;

public class MibType {
	private String name;

	public MibType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Stand-in for Mibble's Mib (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble;

public class Mib {
	private MibValueSymbol root;

	Mib(MibValueSymbol root) {
		this.root = root;
	}

	public MibValueSymbol getRootSymbol() {
		return root;
	}
}

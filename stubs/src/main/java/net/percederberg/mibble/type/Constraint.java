/*
 * Stand-in for Mibble's Constraint (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.type;

public interface Constraint {
}

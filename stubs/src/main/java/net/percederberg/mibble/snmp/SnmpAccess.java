/*
 * Stand-in for Mibble's SnmpAccess (not served by Maven Central), used by
 * satis.xmlconf.ConvertXmlToObject; MibLoader hands the parsing to jsmiparser.
 */
package net.percederberg.mibble.snmp;

/** The ACCESS or MAX-ACCESS of an OBJECT-TYPE. */
public enum SnmpAccess {
	READ_ONLY, READ_WRITE, WRITE_ONLY, NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_CREATE, NOT_IMPLEMENTED
}

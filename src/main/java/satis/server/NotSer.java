/*
 * Holds one package-private string field with a preset value.
 */
package satis.server;

public class NotSer {
	String t = "ds";
}

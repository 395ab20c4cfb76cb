/*
 * Checked exception for connection failures, with or without a message.
 */
package satis.connection;

public class ConnectionException extends Exception {
	public ConnectionException(){}
	public ConnectionException(String msg){super(msg);}
}

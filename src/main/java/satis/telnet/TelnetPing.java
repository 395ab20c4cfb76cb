/*
 * Stateless serializable marker object offered into the input queue as a ping.
 */
package satis.telnet;

import java.io.Serializable;

public class TelnetPing implements Serializable {
	
	/*Пинг сигнал*/
	public TelnetPing() {
		super();
	}
}

package satis.telnet;

import java.io.Serializable;

/**
 * Обёртка для целого числа, передаваемого через очередь.
 * 
 * 
 */
public class TelnetInt implements Serializable  {
/**
 * Boxed value. intValue() throws NullPointerException when built with null.
 */
Integer b;

	public TelnetInt(Integer b) {
		this.b = b;
	}
	
	public int intValue () {
		return b.intValue();
	}
	
	public Integer getValue() {
		return b;
	}
}

/*
 * Serializable reply carrying either a return value or a thrown exception.
 */
package satis.socket;

import java.io.Serializable;

public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	public Object val = null;
	public Throwable ex = null;
}

/*
 * Serializable request carrying an operation name, argument type names and arguments.
 */
package satis.socket;

import java.io.Serializable;

public class Operation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String[] argstype = null;
	public Object[] args = null;

}

/*
 * Checked exception, with an optional message, declared by the state methods of ClientFaultAPI.
 */
package satis.clientfe;

public class FaultException extends Exception {
	public FaultException()
	{
		super();
	}
	public FaultException(String msg)
	{
		super(msg);
	}
}

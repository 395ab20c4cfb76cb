/*
 * Checked exception that carries an integer code; getMessage picks its text from a fixed table by
 * that code.
 */
package satis.clientfe;

public class ServerException extends Exception{
	int errorCode;
	String message;
	public static final int OBJECTCANTADDTOWHITHPOSTION = 1;
	public static final int OBJECTACCESDENIED = 2; 
	private static final String messages[]={"Server error", "You can't add object to this position","Access denied"};
	
	public ServerException(int code){
		errorCode=code;
	}
	
	public ServerException(int code, String message){
		this.message=message;
		errorCode=code;
	}
	
	public ServerException( String message){
		this.message=message;
		errorCode=-1;
	}
	
	public ServerException(int code,Throwable ex) {
		super(ex);
		errorCode = code;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage() {
		// A negative code (the String constructor uses -1) returns the stored text. Codes past the
		// table fall back to Server error, so 1 gives the add-position text and 5 gives Server
		// error. Text passed with a non-negative code is not returned.
		if (errorCode<0)return message;
		if (errorCode>=messages.length)return messages[0];
		return messages[errorCode]; 
	}
}

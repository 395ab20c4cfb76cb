/*
 * AWT canvas that turns a type (0 for SSH, anything else for telnet) and a port into command
 * arguments for localhost and passes them to the native start routine once the canvas gets its
 * peer.
 */
package putty;

import java.awt.Canvas;

public class Native extends Canvas {
	
	private static final long serialVersionUID = 1L;
	
	String cmd=null;
	
	public Native(int type, int port) {
		
		if(type==0)
			this.cmd="-ssh -P " + port + " localhost";
		else
			this.cmd="-telnet -P " + port + " localhost";
	}
	
	private native int start(String command); 
	
	private native int stop();

	@Override
	public void addNotify() {
		super.addNotify();
		// The peer must exist first, because super.addNotify() creates it before the native code
		// runs.
		start(cmd);
	}
	
	public int on_message(String message) {
		System.out.println(message);
		return 0;
	}
	

}

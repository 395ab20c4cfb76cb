/*
 * Runs ping or traceroute as an operating-system process for a remote client and lets the client
 * poll its combined stdout and stderr piece by piece. ping and trace check the target, then call
 * systemCommand, which starts the process and a reader thread that appends its output to a shared
 * buffer. getText returns output from an absolute offset and records the poll time. The thread
 * destroys the process if no poll arrives for 30 s or if cancel clears the active flag. A new
 * command is refused until the thread has set stopped.
 */
package satis.pingtrace;

import java.io.IOException;
import java.io.InputStream;

import javax.ejb.Remote;
import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateful (name = "PingAndTraceBean")
@SecurityDomain("satis")
@Remote (PingAndTrace.class)
@RemoteBindings({
	@RemoteBinding(jndiBinding="PingAndTraceRemote"), 
	@RemoteBinding (jndiBinding="PingAndTrace", invokerName="SatisInvokerConnector")
})
@TransactionManagement (TransactionManagementType.CONTAINER)
public class PingAndTraceBean implements PingAndTrace
{
	// Shared between the reader thread and getText; StringBuffer methods are synchronized.
	private StringBuffer outText = new StringBuffer (16222);
	private boolean active = false;
	// True when no command runs; it gates systemCommand and lets getText report the end of output.
	private boolean stopped = true;
	private long time = 0;
	// Characters trimmed from the buffer's front, so client offsets stay absolute.
	private long dropped = 0;
	
	public void trace (String ip) throws Exception
	{
		checkTarget (ip);
		systemCommand (new String[]{ "traceroute", ip });
	}
	
	public void ping (String ip, int count) throws Exception
	{
		checkTarget (ip);
		// A count below 1 leaves the count to ping's own default.
		if (count < 1) systemCommand (new String[]{ "ping", ip });
			else systemCommand (new String[] { "ping", "-c", String.valueOf (count), ip });
	}
	
	// a target starting with '-' would be taken as a command option
	private void checkTarget (String ip) throws Exception
	{
		if (ip != null && ip.startsWith ("-"))
			throw new Exception ("Invalid target");
	}
	
	public String getText (int offset) throws Exception
	{
		// keep the buffer bounded; offsets stay absolute via 'dropped'
		if (outText.length() > 555000)
		{
			// At length 600000 this deletes 266889 characters, keeping the last 333111.
			int toDel = outText.length() - 333111;
			outText.delete (0, toDel);
			dropped += toDel;
		}
		// For example, offset 300000 with dropped 266889 becomes 33111 in the buffer.
		offset -= dropped;
		if (offset < 0) offset = 0;
		if (offset > outText.length ()) offset = outText.length ();
		time = System.currentTimeMillis ();
		// A null return means all output was read and the process ended; while it runs, an empty
		// string is returned instead.
		if ((offset == outText.length()) && stopped)
			return null;
		return outText.substring (offset);
	}
	
	private void systemCommand (String[] command) throws Exception
	{
		if (!stopped)
			throw new Exception ("Process is still running");
		
		ProcessBuilder pb = new ProcessBuilder (command);
		pb.redirectErrorStream (true);
		
		Process proc = pb.start (); 
		// Set before the thread starts, so a second call is refused at once.
		stopped = false;
		
		final InputStream is = proc.getInputStream ();
		active = true;
		time = System.currentTimeMillis();
		// Offsets restart at zero for the new command.
		outText.delete (0, outText.length());
		dropped = 0;
		new Thread ()
		{
			@Override
			public void run ()
			{
				byte[] buf = new byte [99111];
				int cnt;
				while (true)
				{
					// no client poll for 30 s, or cancelled
					if (System.currentTimeMillis() - time > 30000 || !active)
					{
						// time to quit
						try { proc.destroy (); active = false; } catch (Exception e) {}
					}
					 
					try
					{		
						// read only when it cannot block, so timeout and cancel keep being checked
						cnt = (is.available () > 0 || !proc.isAlive ()) ? is.read (buf) : 0;
						if (cnt > 0) outText.append (new String (buf, 0, cnt));
						if (cnt == -1) break;
					} catch (IOException e1)
					{
						// After a cancel or timeout, a read error ends the loop without a message.
						if (active)
						{
							outText.append ("\n\nTerminated due to exception");
							e1.printStackTrace ();
						}
						break;
					}
					try { sleep (40); } catch (InterruptedException e) { e.printStackTrace (); }
				}
				try { proc.getInputStream ().close (); } catch (Exception e) {}
				try { proc.getOutputStream ().close (); } catch (Exception e) {}
				try { proc.getErrorStream ().close (); } catch (Exception e) {}
				try { proc.destroy (); } catch (Exception e) {}
				active = false;
				// Set last, so getText returns null only after all output has been appended.
				stopped = true;
			}
		}.start();
	}

	public void cancel ()
	{
		// The reader thread sees this on its next pass and destroys the process.
		active = false;
	}
}

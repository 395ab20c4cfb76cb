/*
 * Runs one update script as an operating-system process on its own thread. Its non-empty standard
 * output lines are collected in a buffer that getState drains. start marks the job running and
 * launches run, which executes the array or string command, in homeDir when set. run reads lines
 * until the stream ends or isStopped is set. stopUpdating destroys the process and sets the flag,
 * and run calls it at the end, so the job reads as stopped after both normal and failed runs.
 */
package satis.server.softupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShellUpdateProcess implements UpdateProcess{

	private String cmd;
	private String[] cmdArray;
	private Thread thread;
	private List<String> stateBuffer = new ArrayList<String>();
	private Process process;
	private boolean isStopped = true;
	String homeDir;
	String type = null;
	long id;

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public boolean isRunning() {
		return !this.isStopped;
	}

	public ShellUpdateProcess(long id, String type, String homeDir, String cmd) {
		this.id = id;
		this.type = type;
		this.thread = new Thread(this);
		this.cmd = cmd;
		this.homeDir = homeDir;
	}

	public ShellUpdateProcess(long id, String type, String homeDir, String[] cmdArray) {
		this.id = id;
		this.type = type;
		this.thread = new Thread(this);
		this.cmdArray = cmdArray;
		this.homeDir = homeDir;
	}

	@Override
	public void start() {
		// running from now on, so a getState before the thread runs does not drop the process
		this.isStopped = false;
		this.thread.start();
	}

	@Override
	public List<String> getState() {
		// Locks the buffer the reader thread appends to. Each line is handed out once, and an
		// empty list means nothing new since the last call.
		synchronized (this.stateBuffer) {
			List<String> lines = new ArrayList<String>();
			String lastState = " ";
			if (this.stateBuffer.size() > 0) {
				lines.addAll(this.stateBuffer);
				this.stateBuffer.clear();
			}
			return lines;

		}
	}

	@Override
	public void stopUpdating() {
		try {
			if (this.process != null)
				this.process.destroy();
		} catch (RuntimeException ex) {
		}

		this.isStopped = true;
	}

	public void run() {
		try {
			this.isStopped = false;
			Runtime runtime = Runtime.getRuntime();
			if (cmdArray != null) {
				if (homeDir != null) {
					this.process = runtime.exec(cmdArray, null, new File(homeDir));
				} else {
					this.process = runtime.exec(cmdArray);
				}
			} else if (homeDir != null) {
				this.process = runtime.exec(cmd, null, new File(homeDir));
			}else{
				this.process = runtime.exec(cmd);
			}
			
			// The error output is read away, so a tool that writes much there does not stall on a
			// full pipe.
			final InputStream err = process.getErrorStream();
			new Thread(new Runnable() {
				public void run() {
					try {
						err.transferTo(OutputStream.nullOutputStream());
					} catch (IOException e) {
					}
				}
			}).start();
			InputStream in = process.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			BufferedReader buffer = new BufferedReader(reader);
			String line;
			// readLine runs before the flag check, so after a stop one more line may be read and
			// dropped. The loop also ends when the stream closes once the process exits or is
			// destroyed.
			while (((line = buffer.readLine()) != null) && !this.isStopped) {
				if (line.length() != 0) {
					System.out.println(line);
					synchronized (stateBuffer) {
						stateBuffer.add(line);
					}
				}
			}
			synchronized (stateBuffer) {
				// The end and Error tell a poller how the run finished.
				stateBuffer.add("The end");
			}
			process.destroy();
			in.close();
			this.process = null;
			this.isStopped = true;
		} catch (Exception e) {
			synchronized (stateBuffer) {
				stateBuffer.add("Error");
			}
			e.printStackTrace();
		}
		stopUpdating();
	}
}

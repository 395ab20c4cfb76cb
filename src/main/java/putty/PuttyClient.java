/*
 * Runs a bundled putty.exe through a local proxy on a background thread. run() first makes sure
 * the executable in the local path matches the bundled version, extracting it if not. It then
 * merges saved session blocks with bundled default blocks into the shared configuration map and
 * lets the user pick a session. Next it starts the process and a LocalServer, and pipes every
 * session line to the process's stdin with the host and port rewritten to the proxy. A callback
 * thread reads the session blocks the process prints back and rewrites the sessions file each time
 * a block closes. Every access to configuration synchronizes on the map itself.
 */
package putty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import satis.socket.client.LocalServer;

/**
 * 
 * Start putty process
 * 
 *
 */
public class PuttyClient {
	int mode; // 0 - ssh, otherwise telnet
	
	/**
	 * When null, run() builds the LocalServer from host and port, and the sessions file gets the
	 * suffix "-1".
	 */
	Long id = null;
	
	String path = null;
	
	String host = null;
	int port = -1;
	
	String url;
	
	boolean isController = true;
	
	/**
	 * Id-based connection; host stays null and port stays -1.
	 */
	public PuttyClient(int mode, Long id, boolean isController, String localPath, String url) {
		this.path = localPath;
		this.mode = mode;
		this.id   = id;	
		this.url  = url;
		this.isController = isController;
	}
	
	/**
	 * Direct host and port connection; id stays null, so the sessions file is "sessions-1", and
	 * isController keeps its default of true.
	 */
	public PuttyClient(int mode, String host, int port, String localPath, String url) {
		this.path = localPath;
		this.mode = mode;
		this.host = host;
		this.port = port;	
		this.url  = url;
	}
	
	/**
	 * Runs run() on a new thread, so the caller is not blocked by its dialogs or by waiting for
	 * the process.
	 */
	public void start() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				PuttyClient.this.run();				
			}
		});
		t.start();
	}	
	
	/**
	 *	Load current terminal windows configuration
	 */
	Map<String, List<String>> configuration = new HashMap<String, List<String>>(); 
	
	/**
	 * Parses block-structured lines: "o:Name" opens a new list stored under Name, replacing any
	 * earlier block of that name. Following lines are appended, and a "c:" line is appended and
	 * closes the block. Lines outside a block are dropped. For example, id 42 reads
	 * "<path>/sessions42". If that file has no "o:Default Settings" block, the bundled ssh.txt or
	 * telnet.txt is parsed the same way, and its blocks overwrite same-named ones.
	 */
	private void loadConfiguration(Long id) {
		// First try load sessions from file
		synchronized (configuration) {
			boolean def = false; // true, if exits session Default Setting inside user session file

			try {
				File f = new File(this.path + "/sessions" + ((id == null) ? "-1" : id));
				if (f.exists()) {
					FileReader reader = new FileReader(f);
					BufferedReader bf = new BufferedReader(reader);
					String line = null;
					List<String> l = null;
					while ((line = bf.readLine()) != null) {
						if (line.startsWith("o:Default Settings"))
							def = true;
						if (line.startsWith("o:")) {
							String name = line.substring(2);
							l = new ArrayList<String>();
							l.add(line);
							configuration.put(name, l);
						} else if (line.startsWith("c:")) {
							if (l != null)
								l.add(line);
							l = null;
						} else {
							if (l != null)
								l.add(line);
						}
					}
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!def) {
				// Load defaultSettings from jar
				try {
					InputStream in = null;
					List<String> l = null;

					if (this.mode == 0)
						in = PuttyClient.class.getClassLoader().getResourceAsStream("putty/ssh.txt");
					else
						in = PuttyClient.class.getClassLoader().getResourceAsStream("putty/telnet.txt");

					// A missing resource leaves in null, so the reader constructor throws
					// NullPointerException, which the catch below prints.
					BufferedReader bf = new BufferedReader(new InputStreamReader(in));
					String line = null;
					while ((line = bf.readLine()) != null) {
						if (line.startsWith("o:Default Settings"))
							def = true;
						if (line.startsWith("o:")) {
							String name = line.substring(2);
							l = new ArrayList<String>();
							l.add(line);
							configuration.put(name, l);
						} else if (line.startsWith("c:")) {
							if (l != null)
								l.add(line);
							l = null;
						} else {
							if (l != null)
								l.add(line);
						}
					}
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Flattens every block in HashMap iteration order, so block order is unspecified but each
	 * block's lines stay contiguous.
	 */
	private List<String> getConfigurationAll(boolean load) {
		if (load)
			loadConfiguration(id);

		synchronized (configuration) {
			List<String> all = new ArrayList<String>();
			for (List<String> l : configuration.values()) {
				all.addAll(l);
			}
			return all;
		}
	}
	
	/**
	 * Writes the in-memory blocks without reloading, so bundled defaults and blocks received from
	 * the process all end up in the sessions file, replacing its previous content.
	 */
	private void saveConfiguration() {
		List<String> l = getConfigurationAll(false);
		try {
			FileWriter w = new FileWriter(path + "/sessions" + ((id == null) ? "-1" : id));
			for(String s: l) {
				w.write(s);
				w.write('\n');
			}
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reads the process's stdout until it ends. A new "o:" block replaces the map entry at once,
	 * before its "c:" arrives, and each "c:" line triggers a full save of all blocks.
	 */
	private void callBackForPutty(InputStream in) {
		try {			
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line = null;			
			List<String> l = null;
			while((line=r.readLine()) != null) {
				// If get configuration send by putty
				if (line.startsWith("o:")) {
					String name = line.substring(2);
					l = new ArrayList<String>();
					l.add(line);
					synchronized (this.configuration) {
						this.configuration.put(name, l);
					}
				} else if (line.startsWith("c:")) {
					if (l != null)
						l.add(line);
					saveConfiguration();
					l = null;
				} else {
					if (l != null)
						l.add(line);
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		System.out.println("exit from putty callback");
	}
	
	/**
	 * Returns the "version" property of root/putty.version, or "no" when the file is missing or
	 * cannot be opened.
	 */
	private String readVersion(File root) {
		File puttyVersion = new File(root, "putty.version");
		if (puttyVersion.exists()) {
			try {
				return readVersion(new FileInputStream(puttyVersion));
			} catch (Exception e) {
				e.printStackTrace();
				return "no";
			}
		} else
			return "no";		
	}

	/**
	 * Always closes the stream; returns "no" when the stream is null or has no version key.
	 */
	private String readVersion(InputStream in) {
		if (in == null)
			return "no";

		Properties props = new Properties();
		try {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Object ver = props.get("version");
		if (ver != null)
			return ver.toString();
		else
			return "no";
	}
	
	/**
	 * Get correct local path to putty, if possible create it any way
	 */
	private String getPuttyPath() {
		// Reuses the existing putty.exe when both version strings are equal. This includes the
		// case where both are "no" because neither putty.version exists.
		File dir = new File(this.path);
		File puttyExe = new File(dir, "putty.exe");
		if (puttyExe.exists()) {
			String localVersion = readVersion(dir);
			InputStream in = PuttyClient.class.getClassLoader().getResourceAsStream("putty/putty.version");
			String bundledVersion = readVersion(in);
			if (bundledVersion.equals(localVersion)) {
				// success, using same version putty
				return puttyExe.getAbsolutePath();
			}
		}
			
		try {
			// Otherwise copies putty.exe and putty.version from the classpath in 1 KB chunks,
			// overwriting the local files; any failure returns null.
			InputStream in = PuttyClient.class.getClassLoader().getResourceAsStream("putty/putty.exe");
			FileOutputStream fout = new FileOutputStream(puttyExe);
			byte[] buffer = new byte[1024];

			int count;
			while ((count = in.read(buffer)) != -1) {
				if (count > 0)
					fout.write(buffer, 0, count);
			}
			fout.close();
			in.close();
			
			in = PuttyClient.class.getClassLoader().getResourceAsStream("putty/putty.version");
			fout = new FileOutputStream(new File(dir, "putty.version"));
			buffer =new byte[1024];
			count=0;
			while((count=in.read(buffer)) != -1) {
				if (count > 0)
					fout.write(buffer, 0, count);
			}
			fout.close();
			in.close();
			
			return puttyExe.getAbsolutePath();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
// ----------------------------------------------------------------------------------
	private void run() {
		String puttyPath = getPuttyPath();
		if (puttyPath == null) {
			JOptionPane.showMessageDialog(null, "Can't find putty", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		LocalServer server = null;
		
		// Prepare terminal configuration
		List<String> lines = getConfigurationAll(true);
		// Keys are every block name loaded, including bundled defaults when they were merged in.
		String[] confs = configuration.keySet().toArray(new String[0]);
		String useConf = "Default Settings";
		// With no blocks, "Default Settings" is used. One block is used without asking. With
		// several, a dialog appears, and cancelling keeps "Default Settings".
		if (confs.length == 1)
			useConf = confs[0];
		else if (confs.length > 1) {
			String choice = (String) JOptionPane.showInputDialog(null, "Select terminal configuration", "Terminal Configiration", JOptionPane.QUESTION_MESSAGE, null, confs, useConf);
			if (choice != null)
				useConf = choice;	
		}
		// The session name is passed with literal quote characters around it.
		ProcessBuilder builder = new ProcessBuilder(puttyPath, "-load", "\"" + useConf+"\"");		
		boolean def = false;
		try {
			// The process is started before the proxy; if the proxy reports a negative port, the
			// process is destroyed.
			Process process = builder.start();
			if (id == null) {
				server = new LocalServer(host, port, url);
			} else {
				server = new LocalServer(id, url, isController);
			}
			server.setPr(process);
			int port = server.start();
			if (port < 0) {
				process.destroy();
				JOptionPane.showMessageDialog(null, "Can't start local proxy", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			OutputStream out = process.getOutputStream();
			out.write(1); // If send host=localhost and port=<proxy port>
			out.flush();

			// Prepare configuration
			int i = 0;			
			// Rewrites every HostName and PortNumber line in all blocks; for example, a proxy port
			// of 50123 gives "i:PortNumber=50123".
			for (String line : lines) {
				if (line.startsWith("s:HostName"))
					line = "s:HostName=localhost";
				else if (line.startsWith("i:PortNumber"))
					line = "i:PortNumber="+port;
				i++;
				out.write(line.getBytes());
				out.flush();
				out.write('\n');
				out.flush();
			}
			// Closing stdin marks the end of the configuration for the process.
			out.close();
			
			// Start callback (Waite for save session -> create reader)
			final InputStream in = process.getInputStream();
			// The callback needs its own thread because waitFor below blocks until the process
			// exits.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					callBackForPutty(in);					
				}
			});
			t.start();
			
			process.waitFor();
		} catch (Exception e) {			
			e.printStackTrace();
			// server is still null if starting the process threw, so there is nothing to stop.
			if (server != null)
				server.stop(e);
		}	
	}
}

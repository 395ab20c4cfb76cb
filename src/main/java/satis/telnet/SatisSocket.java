/*
 * Declares a socket contract keyed by a Long id: creation through two createNew overloads,
 * endpoint and port queries, a doPong hook, the java.net.Socket option and state methods, and
 * stream access split into in_ and out_ prefixed calls. The two stream "getters" return void, so
 * reading and writing go through the prefixed methods on the implementing object rather than
 * through returned stream objects. As an interface it holds no state and fixes no call order
 * itself; implementations define both.
 */
package satis.telnet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public interface SatisSocket {

	public String getRemoteHost();

	public String getSever();

	public int getServerPort();

	public int getRemotePort();

	public void doPong();

	/**
	 * Unlike the one-argument overload below, this one names the server and port to reach; both
	 * overloads also declare SecurityException, which is unchecked and listed only so callers can
	 * see it.
	 */
	public void createNew(Long id, String server, int serverPort)
			throws UnknownHostException, IOException, SecurityException;

	/**
	 * Despite the name this returns nothing, so callers reach input only through the in_ methods
	 * below.
	 */
	public void getInputStream() throws IOException;

	public void getOutputStream() throws IOException;

	public void createNew(Long id) throws UnknownHostException, IOException,
			SecurityException;

	public void close() throws IOException;

	public void bind(SocketAddress bindpoint);

	public void connect(SocketAddress remoteAddr);

	public void connect(SocketAddress remoteAddr, int timeout);

	public InetAddress getInetAddress();

	public InetAddress getLocalAddress();

	public int getPort();

	public int getLocalPort();

	public SocketAddress getRemoteSocketAddress();

	public SocketAddress getLocalSocketAddress();

	public SocketChannel getChannel();

	public void setTcpNoDelay(boolean on) throws SocketException;

	public boolean getTcpNoDelay() throws SocketException;

	public void setSoLinger(boolean on, int linger) throws SocketException;

	public int getSoLinger() throws SocketException;

	public void sendUrgentData(int data) throws IOException;

	public void setOOBInline(boolean on) throws SocketException;

	public boolean getOOBInline() throws SocketException;

	public void setSoTimeout(int timeout) throws SocketException;

	public int getSoTimeout() throws SocketException;

	public void setSendBufferSize(int size) throws SocketException;

	public int getSendBufferSize() throws SocketException;

	public void setReceiveBufferSize(int size) throws SocketException;

	public int getReceiveBufferSize() throws SocketException;

	public void setKeepAlive(boolean on) throws SocketException;

	public boolean getKeepAlive() throws SocketException;

	public void setTrafficClass(int tc) throws SocketException;

	public int getTrafficClass() throws SocketException;

	public void setReuseAddress(boolean on) throws SocketException;

	public boolean getReuseAddress() throws SocketException;

	public void shutdownInput() throws IOException;

	public void shutdownOutput() throws IOException;

	public String toString();

	public boolean isConnected();

	public boolean isBound();

	public boolean isClosed();

	public boolean isInputShutdown();

	public boolean isOutputShutdown();

	/**
	 * The in_ methods mirror the java.io.InputStream methods of the same names and signatures.
	 */
	public long in_skip(long n) throws IOException;

	public int in_available() throws IOException;

	public void in_close() throws IOException;

	public void in_mark(int readlimit);

	public void in_reset() throws IOException;

	public boolean in_markSupported();

	/**
	 * The out_ methods mirror java.io.OutputStream write, flush and close with the same arguments.
	 */
	public void out_write(int b) throws IOException;

	public void out_write(byte[] b) throws IOException;

	public void out_write(byte[] b, int off, int len) throws IOException;

	public void out_flush() throws IOException;

	public void out_close() throws IOException;
}

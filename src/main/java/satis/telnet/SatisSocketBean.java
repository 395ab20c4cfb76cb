package satis.telnet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;

import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;

/**
 * This class is a session bean emulating java.net.Socket; every call is forwarded
 * to the socket and streams kept in SatisSocketStorage under this bean's id.
 * Not all possible java.net.Socket functionality is emulated.
 *
 */
@Stateful(name = "SatisSocketBean")
@Remote(SatisSocket.class)
@RemoteBindings( {
    // Two JNDI names are bound to the same remote interface, and the second goes through the
    // invoker named SatisInvokerConnector, so a client can reach the bean by either name.
    @RemoteBinding(jndiBinding = "SatisSocketRemote"),
    @RemoteBinding(jndiBinding = "SatisSocket", invokerName = "SatisInvokerConnector")
})
public class SatisSocketBean implements SatisSocket {
	
	static SatisSocketStorage sockets;
	// The key shared with SatisSocketStorage. It stays null until a createNew call sets it, so
	// every forwarding method below relies on createNew having run first.
	private Long id;
	String host;
	// host and port are recorded at creation and returned as they are by getRemoteHost and
	// getRemotePort, not read back from the socket.
	int port;
	
	@Resource
	SessionContext sessionContext;
	
	// Cached entity manager, filled lazily by getEntityManager on first use.
	EntityManager entityManager = null;
	// The lookup of "MonitoringDataManager" in a fresh InitialContext runs only while the cached
	// field is null. On a NamingException it prints the trace, returns null and leaves the field
	// null, so the next call tries the lookup again.
	EntityManager getEntityManager()
	{
		if(entityManager == null)
		{
		    InitialContext iniCtx;
			try {
				iniCtx = new InitialContext();
		        entityManager = (EntityManager) iniCtx.lookup("MonitoringDataManager");
			} catch (NamingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return entityManager;
	}    
	
    public String getRemoteHost() {
        return host;
    }
   
    // Returns the satis.url system property, or null when it is not set.
    public String getSever() {
        return System.getProperty("satis.url");
    }
    
    // Reads the satis.port system property. For example, "9090" gives 9090, while an absent value
    // or a non-numeric one such as "abc" falls back to 8080 because the parse exception is
    // swallowed.
    public int getServerPort() {
    	String portS= System.getProperty("satis.port");
    	int port = 8080;
    	try{
	    	if(portS != null)
	    	{
	    		 port = Integer.parseInt(portS);
	    	}
    	}catch(Exception e){}
        return port;
    }
    
    public int getRemotePort() {
        return port;
    }
    
    public Long getID() {
    	return id;
    }
    
    /**
     * marks that the input stream was obtained
     * @throws IOException
     */
    public void getInputStream() throws IOException{
    	// Returns nothing to the client; the stream only becomes reachable through the in_
    	// methods, which fetch it from storage by the same id.
    	SatisSocketStorage.addInputStream(id);
    }
    
    /**
     * marks that the output stream was obtained
     * @throws IOException
     */
    public void getOutputStream() throws IOException{
    	System.out.println("get out "+id);
    	// The out_ methods call getOuputStream with this id, so this registration has to happen
    	// before any of them.
    	SatisSocketStorage.addOuputStream(id);
    }

    /**
     * gets the controller address from the database and
     * registers a socket to it on port 22.
     * @param id is used to retrieve the controller address
     * @throws UnknownHostException
     * @throws IOException
     * @throws SecurityException
     */
    public void createNew(Long id)
        throws UnknownHostException, IOException, SecurityException
    {
    	// Finds the SystemConf row whose key pairs this id with the name "Address"; its value
    	// becomes the host.
    	SystemConf conf = getEntityManager().find(SystemConf.class, new  SystemConfPK(id, "Address") );
		// A missing row throws before any field is assigned, so a failed call leaves the bean's
		// id, host and port unchanged.
		if(conf == null)
			throw new UnknownHostException("controller not found");
		this.id = id;
		host = conf.getValue();
		port = 22 ;
		// The fields are set before storage opens the socket, so if addSocket throws they already
		// hold the new values.
		SatisSocketStorage.addSocket(id, host, port);
    }
    
    /**
     * registers a socket to the given host and port.
     * @param id id of the socket
     * @throws UnknownHostException
     * @throws IOException
     * @throws SecurityException
     */
    public void createNew(Long id, String host, int port )
        throws UnknownHostException, IOException, SecurityException
    {
		// Unlike the other overload, there is no database lookup: the caller supplies the id, host
		// and port directly, and they are assigned before addSocket runs.
		this.id = id;
		this.host = host ;
		this.port = port ;
		SatisSocketStorage.addSocket(id, host, port);
    }
  
  // As the removal method, close makes the container discard this bean instance after it returns,
  // while storage closes the socket kept under id.
  @Remove
  public void close() throws IOException {
	  SatisSocketStorage.closeSocket(id);
  }
  
  // bind and both connect variants throw SatisSocketException, because the socket is opened by
  // storage in createNew and cannot be bound or redirected through this bean.
  public void bind (SocketAddress bindpoint){ throw  new SatisSocketException("unsuported operation"); }
  public void connect(SocketAddress endpoint){  throw  new SatisSocketException("unsuported operation"); }
  public void connect(SocketAddress endpoint, int timeout){throw  new SatisSocketException("unsuported operation"); }

  // Each getter fetches the socket from storage again instead of holding a reference, so it
  // reports whatever storage keeps under id at the time of the call.
  public InetAddress getInetAddress() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getInetAddress();
  }

  public InetAddress getLocalAddress() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getLocalAddress();
  }

  public int getPort() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getPort();
  }

  public int getLocalPort() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getLocalPort();
  }

  public SocketAddress getRemoteSocketAddress() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getRemoteSocketAddress();
  }

  public SocketAddress getLocalSocketAddress() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getLocalSocketAddress();
  }

  // getChannel throws SatisSocketException like bind and connect.
  public SocketChannel getChannel(){ throw  new SatisSocketException("unsuported operation");  }

  // Options set through these methods change the stored socket itself, so they persist across
  // later calls to this bean and to any other code using the same storage entry.
  public void setTcpNoDelay(boolean on) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setTcpNoDelay(on);
  }

  public boolean getTcpNoDelay() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getTcpNoDelay();
  }

  public void setSoLinger(boolean on, int linger) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setSoLinger(on, linger);
  }

  public int getSoLinger() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getSoLinger();
  }

  public void sendUrgentData(int data) throws IOException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.sendUrgentData(data);
  }

  public void setOOBInline(boolean on) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setOOBInline(on);
  }

  public boolean getOOBInline() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getOOBInline();
  }

  public void setSoTimeout(int timeout) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getSoTimeout();
  }

  public void setSendBufferSize(int size) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setSendBufferSize(size);
  }

  public int getSendBufferSize() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getSendBufferSize();
  }

  public void setReceiveBufferSize(int size) throws SocketException {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setReceiveBufferSize(size);
  }

  public int getReceiveBufferSize() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getReceiveBufferSize();
  }

  public void setKeepAlive(boolean on) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setKeepAlive(on);
  }

  public boolean getKeepAlive() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getKeepAlive();
  }

  public void setTrafficClass(int tc) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setTrafficClass(tc);
  }

  public int getTrafficClass() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getTrafficClass();
  }

  public void setReuseAddress(boolean on) throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.setReuseAddress(on);
  }

  public boolean getReuseAddress() throws SocketException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.getReuseAddress();
  }
  
  
  // Shutting down a direction acts on the stored socket; isInputShutdown and isOutputShutdown
  // below then report that state.
  public void shutdownInput() throws IOException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.shutdownInput();
  }

  public void shutdownOutput() throws IOException{
	  Socket socket = SatisSocketStorage.getSocket(id);
	  socket.shutdownOutput();
  }

  public boolean isConnected() {
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.isConnected();
  }

  public boolean isBound(){ 
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.isBound();
  }

  public boolean isClosed(){
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.isClosed();
  }

  public boolean isInputShutdown(){
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.isInputShutdown();
  }

  public boolean isOutputShutdown(){
	  Socket socket = SatisSocketStorage.getSocket(id);
	  return socket.isOutputShutdown();
  }
  
//emulate input strem
  
  public long in_skip(long n) throws IOException{
	  // in_skip and in_available forward to the server-side input stream stored for id, which
	  // getInputStream must have registered.
	  SatisSocketServerInputStream in = SatisSocketStorage.getInputStream(id);
	  return in.skip(n);
  }
  
  public int in_available() throws IOException {
	  SatisSocketServerInputStream in = SatisSocketStorage.getInputStream(id);
	  return in.available();
  }
  
  /** 
   * closes the stored input stream of this socket
   *
   */
  public void in_close() throws IOException{
	  // Closing goes through storage by id rather than calling close on a fetched stream, so
	  // storage handles the stream's removal itself.
	  SatisSocketStorage.closeInputStream(id);
  }
  
  public void doPong(){
	  // Forwards only the id; what a pong does is decided in SatisSocketStorage.
	  SatisSocketStorage.doPong(id);
  }
  
  public void in_mark(int readlimit) {
	  // in_mark, in_reset and in_markSupported forward to the stored stream, so whether reset can
	  // return to a mark depends on that stream's own mark support.
	  SatisSocketServerInputStream in = SatisSocketStorage.getInputStream(id);
	  in.mark(readlimit);
  }
  
  public void in_reset() throws IOException {
	  SatisSocketServerInputStream in = SatisSocketStorage.getInputStream(id);
	  in.reset();
  }
  
  public boolean in_markSupported(){
	  SatisSocketServerInputStream in = SatisSocketStorage.getInputStream(id);
	  return in.markSupported();
  }
  
  //emulate output stream
  public void out_write(int b)  throws IOException {
	  // Each write overload fetches the stored output stream again by id and passes the arguments
	  // through unchanged, including the offset and length of the array form.
	  OutputStream out = SatisSocketStorage.getOuputStream(id);
	  out.write(b);
  }
  public void  out_write(byte b[]) throws IOException {
	  OutputStream out = SatisSocketStorage.getOuputStream(id);
	  out.write(b);
  }
  public void  out_write(byte b[], int off, int len)throws IOException {
	  OutputStream out = SatisSocketStorage.getOuputStream(id);
	  out.write(b, off, len);
  }

  public void  out_flush() throws IOException {
	  OutputStream out = SatisSocketStorage.getOuputStream(id);
	  // Pushes out any bytes the stored output stream has buffered from earlier out_write calls.
	  out.flush();
  }

  public void out_close() throws IOException { 
	  // Like in_close, closing goes through storage by id rather than through a fetched stream.
	  SatisSocketStorage.closeOutputStream(id);
  }

}

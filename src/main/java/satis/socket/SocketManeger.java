/*
 * Opens outgoing TCP connections for callers, keeps each one in a registry under a numeric string
 * id, and lets callers drive it by named operations. invoke finds the entry by id and sends the
 * operation to the socket, its input side or its output side, and the generic path calls a public
 * method on the wrapped object by reflection. Incoming bytes are read by a background thread into
 * a queue that read(time) polls, and outgoing bytes are written and flushed one at a time. A
 * per-connection timer pushes ping markers into that queue, and writing the marker back counts as
 * the answer. Closing shuts both streams and the socket and removes the registry entry, all while
 * holding the registry lock.
 */
package satis.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance, reached through getManager, holds all connection state: the wrappers map
 * and the id counter.
 */
public class SocketManeger {
	private SocketManeger(){
		
	}
    private static SocketManeger manager=new SocketManeger();
    public static SocketManeger getManager(){
    	return manager;
    }

    /**
     * Scans every entry in turn and returns the first connection bound to this device, or null.
     * The cast holds because openConnection only stores SocketWrapper instances. The lock is
     * reentrant, so openConnection can call this while it already holds it.
     */
    public SocketWrapper verifyDeviceBusy(Long deviceID){
    	if(deviceID==null) return null;
    	synchronized (wrappers) {
			for(ServerWrapper server:wrappers.values()){
   			    SocketWrapper s=( SocketWrapper)server ;
   			    if(s.deviceid!=null&&s.deviceid.equals(deviceID))
     				return s;
  		    }
		}
    	return null;
    }
    /**
     * The result is a flat list with two entries per connection: a description line followed by
     * its id. Even indexes are text and odd indexes are ids, so two open connections give four
     * entries.
     */
    public List<String> usedConnection(){
    	List<String> used=new ArrayList();
        synchronized (wrappers) {
			for(ServerWrapper server:wrappers.values()){
   			    SocketWrapper w=( SocketWrapper)server ;
  			    Date d=new Date(w.time);
  			    SimpleDateFormat simp=new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
  			    String line="Device "+w.devName+"("+w.deviceid+") busy by user "+w.user+" at "+simp.format(d);
  			    used .add(line);
  			    used .add(w.id);
		    }
		}
    	return used;
    }

    /**
     * The lookup runs under the lock but close is called outside it, because close takes the same
     * lock itself.
     */
    public void stop(String id){
    	SocketWrapper w=null;
    	synchronized (wrappers) {
    		w=( SocketWrapper)wrappers.get(id);
	    }
    	if(w!=null) w.close("diconnect by admin");
    }
    /**
     * The busy check and the insert share one lock, so two callers cannot both find the same
     * device free. SSH connections skip the check and may share a device. If the SocketWrapper
     * constructor throws, nothing is stored and the exception reaches the caller.
     */
    public String openConnection(String host,int port,Long deviceID,boolean isSSH,String user,String devaname) throws UnknownHostException, IOException{
    	   SocketWrapper w=null;
    	   synchronized (wrappers) {
    	   if(!isSSH)
    	     	 w=verifyDeviceBusy(deviceID);
    	   if(w!=null){
    		   Date d=new Date(w.time);
     		  SimpleDateFormat simp=new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    		   throw new IOException("Device busy by user "+w.user+" at "+simp.format(d));
    	   }
    	  String id=getId();
    		SocketWrapper serverSocket=new SocketWrapper(id, port, host,deviceID, isSSH, user, devaname);
    		wrappers.put(id, serverSocket);
    		return id;
		  }
    }
   ServerWrapper getWrapper(String id){
     	synchronized (wrappers) {
     	  return wrappers.get(id);
		 }
    }
    /**
     * obj selects the target: null or "s" is the socket, "i" its input, "o" its output. An unknown
     * id or selector comes back as a Result carrying an exception rather than a thrown one.
     */
    public Result invoke(String id,String obj,Operation op){
       ServerWrapper s=null;
	   synchronized (wrappers) {
		  s=wrappers.get(id);
	   }
	   if(s==null){
		   Result r=new Result();
		   r.ex=new RuntimeException("object this id="+id+" not found");
		   return r;  
	   }
	   
       if(obj==null||obj.equals("s")){
    	     return s.doOperation(op);
       }
       if(obj.equals("i")){
    	   return ((SocketWrapper)s).in.doOperation(op);
       }
       if(obj.equals("o")){
    	   return ((SocketWrapper)s).out.doOperation(op);
       }
       Result r=new Result();
	   r.ex=new RuntimeException("object this id="+id+" not found");
	   return r;  
     }
    
    private Map<String,ServerWrapper> wrappers=new HashMap();
	private long id=0;
	/**
	 * Synchronized on the manager rather than on wrappers. Ids run "1", "2", ... and are never
	 * reused while the process lives.
	 */
	public synchronized String getId(){
		id++;
		return Long.toString(id);
	}
	
	public abstract class ServerWrapper{
		     Object wrapper=null;
		     /**
		      * Class.forName cannot resolve primitive type names, so they are mapped by hand.
		      * Every other name must be a binary class name, for example "java.lang.String" or
		      * "[B".
		      */
		     Class<?> forName(String name) throws ClassNotFoundException{
		    	 if(name.equals("boolean")) return boolean.class;
		    	 if(name.equals("int")) return Integer.TYPE;
		    	 if(name.equals("short")) return Short.TYPE;
		    	 if(name.equals("byte")) return Byte.TYPE;
		    	 if(name.equals("char")) return Character.TYPE;
		    	 if(name.equals("long")) return Long.TYPE;
		    	 if(name.equals("double")) return Double.TYPE;
		    	 if(name.equals("float")) return Float.TYPE;
		    	 return Class.forName(name);
		     }
			/**
			 * Failures to resolve a type or find the method are thrown as RuntimeException. An
			 * exception thrown by the invoked method is instead stored in r.ex, and val stays
			 * null. getMethod only finds public methods. Example: name "setSoTimeout", argstype
			 * {"int"} and args {5000} resolve and call Socket.setSoTimeout(int).
			 */
			public Result doOperation(Operation op)throws RuntimeException{
		    	  Result r=new Result();
		    	  Class cl[]=null;
		    	  if(op.argstype!=null){
		    		    cl=new Class[(op.argstype).length];
				    	  for(int i=0;i<cl.length;i++){
				    		  try{
				    		    cl[i]=forName(op.argstype[i]);
				    		  }catch(ClassNotFoundException e){
				    			   e.printStackTrace();
				    			   throw new RuntimeException(e);
				    		  } 
				    	  }
		    	  }else cl=new Class[0];

		    	  Method m=null;
		    	  try {
					m=wrapper.getClass().getMethod(op.name, cl);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
		    	  Object res=null;
		    	  if(op.args!=null){
		    		  try {
						res=m.invoke(wrapper, op.args);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						r.ex=e.getTargetException();
					}
		    	  }else{
		    		  try {
						res=m.invoke(wrapper);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						r.ex=e.getTargetException();
					}
		    	  }
		    	  r.val=res;
		    	  return r;
		     }
	}
	/**
	 * One registry entry, which owns the socket, both stream wrappers and its own ping timer.
	 */
	public  class SocketWrapper extends ServerWrapper{
		    String id;
		      InputWrapper in=null;
		      Long deviceid=null;
		      boolean isSSH=true;
		      String user="n/a";
		      long time;
		      String devName;
			public InputWrapper  getIn(){
				       return in;
			}
		      public OutputWrapper  getOut(){
			       return out;
		      }
		      OutputWrapper out=null;
		      boolean closed=false;
		String host=null;
		int port=-1;
		public String toString(){
			String s=id+"("+host+":"+port+")closed="+closed;
			if(in!=null)
			  s+=" in("+in.closed+")";
			else
			  s+=" in(null)";
			if(out!=null)
			  s+=" out("+out.closed+")";
			else
				  s+=" out(null)";
			return s;
		}
		Timer timer=new Timer();
		private int pingCount=0;

		void initInput(Socket s) throws IOException{
			InputStream in = null;
				in = s.getInputStream();
			 this.in=new InputWrapper(id,this, in);
		}
		void initOutut(Socket s) throws IOException{
			OutputStream out=null;
				out = s.getOutputStream();
				this.out=new OutputWrapper(id,this, out);
		}
		
		/**
		 * The socket is connected first. If that fails there is no socket to close, so only the
		 * timer is cancelled. Later failures go through close, whose registry removal does nothing
		 * because the id is not stored yet.
		 */
		public SocketWrapper(String id,int port,String host,Long deviceid,boolean isSSH,String user,String devName)throws UnknownHostException,IOException{
			   super();
			   time=System.currentTimeMillis();
			   this.deviceid=deviceid;
			   this.isSSH=isSSH;
			   this.port=port;
			   this.host=host;
			   this.id=id;
			   this.user=user;
			   this.devName=devName;
			   try {
				wrapper=new Socket(host,port);
			} catch (UnknownHostException e) {
				timer.cancel();
				throw e;
			} catch (IOException e) {
				timer.cancel();
				throw e;
			}
			try{
			   ((Socket)wrapper).setTcpNoDelay(true);
			}catch(SocketException e){
				close("contructor setTcpNoDelay error");
				throw e;
			}
			try{
			   initInput( ((Socket)wrapper) );
			}catch(IOException e){
				close("contructor getInput Erorror");
				throw e;
			}
			try{
			   initOutut( ((Socket)wrapper));
			}catch(IOException e){
				close("contructor getOutput Erorror");
				throw e;
			}
			// Ping the client every 10 seconds; close after more than two unanswered pings.
			timer.scheduleAtFixedRate(new TimerTask(){

				@Override
				public void run() {
					if(closed) return ;
					pingCount++;
					if(in!=null) in.ping();
					if(pingCount>2){
						close("client don't responce");
					}
				}},10000, 10000);
		}
		   /**
		    * Reached from OutputWrapper.write(-2), that is, when the caller writes the ping marker
		    * back.
		    */
		   public void pong(){
			   pingCount=0;
		   }
		/**
		 * r.ex keeps only the last failure: an output error replaces an input error, and a socket
		 * close error replaces both. When the input thread ends it calls back into this method, so
		 * close can run more than once for one connection.
		 */
		public Result close(String reson) {
			 synchronized (wrappers) {
				 timer.cancel();
				 Result r=new Result();
				 Result closeResult=null;
				 if(in!=null){
				 closeResult=in.close0();
				 r.ex=closeResult.ex;
				 }
				 if(out!=null){
				 closeResult=out.close0();
				 r.ex=closeResult.ex;
				 }
				 Socket s=( Socket)wrapper ;
				  try{
     					 s.close();
				    }catch(Exception e){
				    	e.printStackTrace();
				        r.ex=e;
				    }
				  wrappers.remove(id);
				  closed=true;
				  System.out.println("close server socket "+reson);
				  return r;
			}
		}
		@Override
		public Result doOperation(Operation op)throws RuntimeException{
			if(closed){
				Result r=new Result();
		    	r.ex=new java.net.SocketException("socket closed");
		    	return r;
			}
			if(op.name.equals("close")){
				 return close("user request close");
			}
			if(op.name.equals("getInputStream")){
				Result r=new Result();
				r.val=id;
				return r;
			}
			if(op.name.equals("getOutputStream")){
				Result r=new Result();
				r.val=id;
				return r;
			}
			Result r=super.doOperation(op);
			if(r.ex!=null){
				close(" error on opearation "+op.name);
				return r;
			}
			return r;
		}
		
	}
	/**
	 * The reader thread started in the constructor queues one value per read: a byte 0–255, -1 at
	 * end of stream, and ping adds -2.
	 */
	public class InputWrapper extends  ServerWrapper implements Runnable{
		 SocketWrapper s;
		 InputStream in;
		 String id;
		 Thread t=null;
		 boolean closed=false;
		 LinkedBlockingQueue<Integer> queue=new LinkedBlockingQueue();
		 Exception e=null;
		 boolean doPing=false;
		/**
		 * closed starts from isInputShutdown. If input is already shut down, the thread loop never
		 * runs and the connection is closed at once.
		 */
		public InputWrapper(String id,SocketWrapper s,InputStream in){
			 super();
			 closed=((Socket)s.wrapper).isInputShutdown();
			 System.out.println("isInputShutdown "+closed);
			 this.s=s;
			 this.id=id;
			 this.in=in;
			  t=new Thread(this,"InputStrem("+id+")");
			t.start();
		}
	
          /**
           * The flag lets read report a ping ahead of bytes that are already waiting in the queue.
           */
          public void ping(){
        	          System.out.println("ping");
        	          doPing=true;
        	          queue.add(-2);
          }
		// Returns -3 on read error, -1 at end of stream, -2 for a ping, Integer.MIN_VALUE on timeout.
		public int read(long time) {
			if(e!=null) return -3;
			// what the peer sent before it closed is still read from the queue
			if(closed && queue.isEmpty()) return -1;
			if(doPing){
				doPing=false;
				return -2;
			}
			try {
				Integer i=queue.poll(time, TimeUnit.MILLISECONDS  );
				if(i==null) return Integer.MIN_VALUE;
				if(i==-2)
				  doPing=false;
				return i;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return Integer.MIN_VALUE;
			}
		}
		/**
		 * -1 is queued as well, so the reader sees end of stream only after the bytes before it. A
		 * read error is stored in e so that read returns -3 from then on.
		 */
		public void run(){
			while(!closed){
				try {
					int c=in.read();
					if(c==-1){
						closed=true;
					}
					queue.add(c);
				} catch (IOException e) {
					closed=true;
					this.e=e;
				}
			}
			close("Input Thread stopeed");
			System.out.println("Input socker thread stoped");
		}
		public Result close0(){
			 // closed already means the peer ended the stream; its last bytes stay queued
			 boolean ended=closed;
			 closed=true;
			 Result r=new Result();
			 try{
				 in.close();
			 }catch(Exception e){
				 e.printStackTrace();
				 r.ex=e;
			 }
			 if(!ended) queue.clear();
			  System.out.println("input socket closed");
			 return r;
		}
		public Result close(String reason){
			return s.close(reason);
		}
		/**
		 * Only "close" is acted on. Any other name returns an empty Result without reaching
		 * reflection.
		 */
		public Result doOperation(Operation op)throws RuntimeException{
			if(closed){
				Result r=new Result();
				r.ex=new java.io.IOException("input closed");
				return r;
			}
			if(op.name.equals("close")){
				return close("user invoke close inpus stream");
			}
			 Result r=new Result();
			 return r;
		}
	}
	public class OutputWrapper extends  ServerWrapper{
		 SocketWrapper s;
		 OutputStream out;
		 String id;
		 boolean closed=false;
		public OutputWrapper(String id,SocketWrapper s,OutputStream out){
			 super();
			 closed=((Socket)s.wrapper).isOutputShutdown();
			 System.out.println("isOutputShutdown "+closed);
			 this.s=s;
			 this.id=id;
			 this.out=out;
		}
		/**
		 * -2 is taken as a ping answer, not as data. Other values go to OutputStream.write(int),
		 * which writes the low 8 bits. false means the output is closed or the write failed, and a
		 * failed write also closes the whole connection.
		 */
		public boolean write(int c) {
			if(closed) return false;
			if(c==-2){
				s.pong();
				return true;
			}
			try {
				 out.write(c);
				 out.flush();
				 return true;
			} catch (IOException e) {
				e.printStackTrace();
				s.close("error wrire to socket");
				return false;
			}
		}

			/**
			 * closed is set before out.close, so later writes return false even if closing throws.
			 * That failure is returned in the Result rather than thrown.
			 */
			public Result close0(){
				 closed=true;
				 Result r=new Result();
				 try{
					 out.close();
				 }catch(Exception e){
			          e.printStackTrace();
					  r.ex=e;
				 }
				 System.out.println("output socket closed");
				 return r;
		    }
			public Result close(String reason){
				return s.close(reason);
			}
		/**
		 * As on the socket, a failed reflected call closes the whole connection, not just the
		 * output side.
		 */
		public Result doOperation(Operation op)throws RuntimeException{
			if(closed){
				Result r=new Result();
				r.ex=new java.io.IOException("output closed");
				return r;
			}
			if(op.name.equals("close")){
				return close("user request close ouput");
			}
			Result r=super.doOperation(op);
			if(r.ex!=null){
				close("erorror on operation "+op.name);
				return r;
			}
			return r;
		}
	}
}

package satis.telnet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Static per-id registry in three tables. An id is busy while it has an entry in sockets.
 */
public abstract class SatisSocketStorage {
	
	
	//Хэш-таблица объектов Socket
	public static Hashtable<Long,Socket> sockets = new Hashtable<Long,Socket>();
	//Хэш-таблица потоков вывода.
	public static Hashtable<Long,OutputStream> outs = new Hashtable<Long,OutputStream>();
	//Храниение Хэш-таблица объектов SatisSocketServerInputStream.
	public static Hashtable<Long,SatisSocketServerInputStream> ins = new Hashtable<Long,SatisSocketServerInputStream>();
	
	//добавить новый экземпляр Socket для связанного идентификатора пользователя.
	public static Socket addSocket(Long id, String host, int port) throws SatisSocketException {
		//Проверка, если Socket ранее
		if(sockets.containsKey(id) )
			throw new SatisSocketException("object busy");			
		try {	
		    // Connects before any entry is stored, so a failed connect leaves no trace. The reader
		    // created next starts its ping timer at once, but its thread waits for addInputStream.
		    Socket socket  = new Socket(host, port );
			if(sockets.putIfAbsent(id, socket) != null) {
				try {socket.close();} catch(IOException e) {e.printStackTrace();}
				throw new SatisSocketException("object busy");
			}
			//Create an input stream object.
			SatisSocketServerInputStream in = new SatisSocketServerInputStream(id);
			ins.put(id, in);
			return socket;
		} catch(UnknownHostException e) {
			throw new SatisSocketException("server error", e);
		} catch(IOException e) {
			throw new SatisSocketException("server error", e);
		}	
	
	}
	
	public static void doPong(Long id) {
		SatisSocketServerInputStream in  = ins.get(id);
		if(in != null)
			in.doPong();
	}

	//Выпустить все ресурсы, связанные с этим пользователем.
	public static void closeSocket(Long id) {
		// All three entries are removed before closing, so the id is free again right away. Each
		// close runs even if an earlier one fails.
		Socket socket = sockets.remove(id);
		OutputStream out =  outs.remove(id);
		SatisSocketServerInputStream in =  ins.remove(id);
		if(out != null)
			try {out.close();} catch(IOException e) {e.printStackTrace();}
		if(in != null)
			try {in.close();} catch(SatisSocketException e) {e.printStackTrace();}
		if(socket != null)
			try {socket.close();} catch(IOException e) {e.printStackTrace();}		
	}
	
	//Добавить объект с входным потоком
	public static void addInputStream(Long id) throws SatisSocketException {
		//Check if Socket exists for this object.	
		Socket socket  = sockets.get(id);
		if(socket == null)
			throw new SatisSocketException("socket closed");
		try {
			//Attach the socket input stream to the existing server listener.
			SatisSocketServerInputStream in = ins.get(id);
			if(in == null)
				throw new SatisSocketException("socket closed");
			// Attaches to the reader made by addSocket instead of creating a new one.
			in.openStream(socket.getInputStream());
		} catch(SatisSocketException e) {				
			throw e;
		} catch(IOException e) {
			throw new SatisSocketException("server error", e);
		}		
	}
	
	//Получить инпутстрим.
	public static SatisSocketServerInputStream getInputStream(Long id) {
		return ins.get(id);
		
	}
	
	//Добавить объект с выходным потоком
	public static void addOuputStream(Long id) throws SatisSocketException {
		// A second call keeps the stream already stored.
		if(outs.containsKey(id) )
			return;
		
	
		//Check if Socket exists for this object.	
		Socket socket  = sockets.get(id);
		if(socket == null)
			throw new SatisSocketException("socket closed");
		try {
			OutputStream out = socket.getOutputStream();
			outs.put(id, out);
		} catch(IOException e) {
			throw new SatisSocketException("server error", e);
		}		
	}
	
	//Получить выходной поток.
	public static OutputStream getOuputStream(Long id) {
		return outs.get(id);		
	}
	
	//Закрыть входной поток.
	public static void closeInputStream(Long id) throws SatisSocketException {
		// Leaves the reader in ins, so doPong and getInputStream still find it.
		SatisSocketServerInputStream in  = ins.get(id);
		if(in != null)
			in.closeStream();
	}
	
	// Закрыть Outputstream
	public static void closeOutputStream(Long id) throws SatisSocketException {
		// Unlike closeInputStream, this removes the entry, so addOuputStream will fetch the stream
		// again.
		OutputStream out =  outs.remove(id);
		if(out != null)
			try {out.close();} catch(IOException e) {throw new SatisSocketException("server error", e);}		
	}
	
	//Вернуть Socket.
	public static Socket getSocket(Long id) throws SatisSocketException {		
		// Throws instead of returning null, unlike getInputStream and getOuputStream.
		Socket socket  = sockets.get(id);
		if(socket == null)
			throw new SatisSocketException("socket clased");
		return socket;
	}	
	

}

/*
 * Keeps one shared, authenticated connection to a local port and hands it out through getInstance.
 * Constructing the dispatcher opens the socket, wraps it in data streams, writes four fixed bytes
 * and runs AgentAuthentication, which talks back through this object's sendCmd and receiveData.
 * The results live in static flags that getInstance reads right after construction to keep or drop
 * the instance. A read or write failure closes the streams and clears the shared instance, so the
 * next getInstance call connects again.
 */
package com.hp.nis.agent.model;

import com.hp.nis.agent.model.authentication.AgentAuthentication;
import com.hp.nis.agent.model.util.EasyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketDispatcher {
 
	private DataOutputStream dos;
	private DataInputStream dis;

	/**
	 * Static, like the flags below, so getInstance can inspect them after the constructor returns;
	 * they describe the most recent connection attempt.
	 */
	private static Socket socket;
	private static boolean isNew = false;
	private static boolean isAuth = false;
	private static boolean isConnected = false;

	private static SocketDispatcher socketDispatcher = null;

	private SocketDispatcher() {		
		try {
			socket = new Socket("127.0.0.1", 	                            
							    getConfigPort()); // Get port from Startup.cfg				
			isConnected = true;
		} catch (IOException ioe) {
			isConnected = false;
		}
		if (isConnected) {
			try {
				dos = new DataOutputStream(socket.getOutputStream());
				dis = new DataInputStream(socket.getInputStream());				
			} catch (Exception e) {
				isConnected = false;
			}
		}
		// The bytes go out before authentication, and both need the streams opened above, so this
		// runs only when those streams exist.
		if (isConnected) { 
			sendAckPlainText(); 
			isAuth = doAuthentication();
		}
	}

	private int getConfigPort() {
	   try {
		  EasyProperties startup = new EasyProperties("Startup.cfg");
		  // A missing key gives 2923, and an unreadable file or a non-numeric value falls into the
		  // catch and also yields 2923.
		  return Integer.parseInt(startup.getStringValue("ConfigPort", "2923"));
	   } catch (Exception e) { e.printStackTrace(); } 
	   return 2923; //If exception in the reading of the Startup.cfg
	}   
	
	private boolean doAuthentication() {
		AgentAuthentication aAuth = new AgentAuthentication(this);
		return aAuth.doAuthNsendCfgMode(); 
	}	
	
	private void sendAckPlainText () {
	  int[] data = {0x48, 0x4f, 0x4c, 0x41};
      try {
          for (int i=0; i<4; i++) dos.write(data[i]);
          dos.flush();
      } catch (IOException ioe)
      { ioe.printStackTrace(); }	 	 	 
	}
	
	public synchronized boolean sendCmd(String cmd) {
		boolean res = true;
		try {
			dos.writeUTF(cmd);
		} catch (IOException ioe) { 
			ioe.printStackTrace();
			res = false;
			// Closing a socket's stream also closes the socket, so getInstance then sees isClosed
			// and builds a new connection.
			closeStreams();
			socketDispatcher = null;
		}
		return res;
	}

	public synchronized String receiveData() {
		String out = "";
		try {
			out = dis.readUTF();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			out = "";
			closeStreams();
			socketDispatcher = null;
		}
		return out;
	}

	public synchronized void closeStreams() {
		try {
			dos.close();
			dis.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	public boolean isNew() { return isNew;  }
	public boolean isAuth() { return isAuth; }
	public boolean isConnected() { return isConnected; }	

	//Return null if isConnected=false or isAuth=false
	public static SocketDispatcher getInstance() {
		// socketDispatcher is tested first, so socket, still null before the first connection, is
		// never dereferenced then.
		if (socketDispatcher == null || 
			socket.isClosed()    || 
			socket.isOutputShutdown()) {

		  socketDispatcher = new SocketDispatcher();
		  // isNew tells callers that this call made a fresh authenticated connection; reusing the
		  // existing one sets it false.
		  if (isConnected && isAuth) { isNew = true;
			return socketDispatcher; }
		  else {
			if (isConnected) socketDispatcher.closeStreams();
			socketDispatcher = null;
			return socketDispatcher;
		  }
		} else { isNew = false; return socketDispatcher; }
	}
}

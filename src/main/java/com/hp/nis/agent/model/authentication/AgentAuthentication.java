/*
 * Runs a login handshake over a SocketDispatcher and, on success, sends a configuration-mode
 * request. The agent sends fixed credentials and reads a reply, parsed as a PropertyDB whose name
 * says whether the server accepted them. It checks the login and password in that reply and
 * answers with the credentials again or with a LoginFailed block. One more message, the agent
 * state, must then arrive as a non-empty string before the Configuration_Mode block goes out.
 */
package com.hp.nis.agent.model.authentication;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.PropertyDB;

import java.io.IOException;
import java.io.StringReader;

public class AgentAuthentication {
 
	private SocketDispatcher socketD = null;
 
	public AgentAuthentication (SocketDispatcher sd) {
		socketD = sd;
	}
	
	private boolean sendCredentials () {
		String sCmd = "Login {\n"+
					"  ServerID=tornado\n"+ 
					" Login=TornadoBoot\n"+
					" Password=PASSWORD_PLACEHOLDER\n"+ 
					" HaveLicense=true\n"+ 
					" Version=10\n"+ 
					"}\n";
		return socketD.sendCmd(sCmd);
	}

	private boolean sendLoginFailed () {
		String sCmd = "LoginFailed {\n"+
					"  ServerID=1\n"+ 
					" Version=10\n"+ 
					"}\n";
		return socketD.sendCmd(sCmd);
	}

	/**
	 * Returns null when no reply text arrives. The PropertyDB name picks the case: Login copies
	 * the login and password and marks the server as authenticated, LoginFailed marks it as not
	 * authenticated, and any other name sets neither.
	 */
	private AgentCredentials receiveCredentials() {
		String sReply;
		PropertyDB dbReply;
		String dbName;
		AgentCredentials cred = null;

		try {
			sReply = socketD.receiveData();
			if (sReply != null) {
				dbReply = new PropertyDB(new StringReader(sReply));
				if (dbReply!=null) {
					cred = new AgentCredentials();
					cred.setInstallID(dbReply.getString(null,"InstallID"));
					cred.setConnectionID(dbReply.getLong(null,"ConnectionID",0));
					cred.setAgentType(dbReply.getString(null, "AgentType"));
					cred.setAgentSubType(dbReply.getString(null, "AgentSubType"));
					cred.setAgentName(dbReply.getString(null, "AgentName"));
					dbName = dbReply.getDBName();
					if (dbName.equalsIgnoreCase("Login")) {
						cred.setLogin(dbReply.getString(null,"Login"));
						cred.setPassword(dbReply.getString(null,"Password"));
						cred.setServerAuthenticated(true);
					} else if (dbName.equalsIgnoreCase("LoginFailed")) {
						cred.setServerAuthenticated(false);
					}
				} // if (dbReply
			} // if sReply
		} catch (IOException  e) {e.printStackTrace(); }
		return cred;
	}


	// Return credentials from the Login reply
	private AgentCredentials authenticate() {
		AgentCredentials cred = null; 

		sendCredentials();
		cred = receiveCredentials();

		// Validation and the answer happen only when the reply was a Login block; otherwise
		// nothing more is sent and cred is returned as it is, possibly null.
		if ((cred != null) && (cred.didServerAuthenticated())) {
			validateAgentCredentials(cred);
			if (cred.isAuthenticated()) {
				sendCredentials();
			} else {
				sendLoginFailed();
			}
		}
		return cred;
	}

	private String receiveAgentState() {
		String sReply = "";
		
		try {
			sReply = socketD.receiveData();
		} catch (Exception ioe) { 
			sReply = ""; 
			ioe.printStackTrace(); 
		}

		return sReply;
	}
	
	// The agent proves itself with the login and password that sendCredentials sends
	private void validateAgentCredentials(AgentCredentials cred) {
		cred.setAuthenticated("TornadoBoot".equals(cred.getLogin())
				&& "PASSWORD_PLACEHOLDER".equals(cred.getPassword()));
	}

	public boolean doAuthNsendCfgMode() {
		AgentCredentials cred; 

		String agentState;
		PropertyDB cfgMode;
		boolean res;
		
		cred = this.authenticate();
		// The agent state is read even when authentication failed, so that message is still
		// consumed; an empty string means the read failed.
		agentState = this.receiveAgentState();
		if ((cred != null) && cred.isAuthenticated() && !agentState.equals("")) {
			try {
				cfgMode = new PropertyDB("Configuration_Mode"); 
				socketD.sendCmd(cfgMode.toString());
				res = true;
			} catch (Exception ioe) { 
				res = false; 
				ioe.printStackTrace();
			}
		} else {
				res = false;
		}
		return res;
	} // doAuthNsendCfgMode
}

package com.hp.nis.agent.model.authentication;

/**
 * The credentials that the agent's Login reply carries, and whether the
 * agent and this side accepted each other.
 */
public class AgentCredentials {

	private String installID = "";
	private long connectionID = 0;
	private String agentType = "";
	private String agentSubType = "";
	private String agentName = "";
	private String login = "";
	private String password = "";
	private boolean serverAuthenticated = false;
	private boolean authenticated = false;

	public void setInstallID(String installID) { this.installID = installID; }
	public void setConnectionID(long connectionID) { this.connectionID = connectionID; }
	public void setAgentType(String agentType) { this.agentType = agentType; }
	public void setAgentSubType(String agentSubType) { this.agentSubType = agentSubType; }
	public void setAgentName(String agentName) { this.agentName = agentName; }
	public void setLogin(String login) { this.login = login; }
	public String getLogin() { return login; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }

	// The agent answered Login rather than LoginFailed
	public void setServerAuthenticated(boolean serverAuthenticated) {
		this.serverAuthenticated = serverAuthenticated;
	}
	public boolean didServerAuthenticated() { return serverAuthenticated; }

	public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
	public boolean isAuthenticated() { return authenticated; }
}

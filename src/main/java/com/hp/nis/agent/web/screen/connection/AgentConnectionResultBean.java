package com.hp.nis.agent.web.screen.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the data displayed on the Agent Connection screen.
 */
public class AgentConnectionResultBean {

	// form values by field name; a field never set reads as "", a stored null as null
	private Map<String, String> values = new HashMap<String, String>();
	private String output = "";
	private boolean agentInitConn = false;

	public String getValue(String key) {
		return values.containsKey(key) ? values.get(key) : "";
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public boolean isAgentInitConn() {
		return agentInitConn;
	}

	public void setAgentInitConn(boolean agentInitConn) {
		this.agentInitConn = agentInitConn;
	}
}

/*
 * Holds the string names that the agent's web screens share: command names sent to PCM over the
 * socket, request and session keys for screen and phase, configuration property keys exchanged
 * with the agent, and the status codes and message text that handlers return.
 */
package com.hp.nis.agent.web.constants;

/**
 * Screen-specific constant classes extend this one, so they can use these names without qualifying
 * them.
 */
public class Constants {

	// Socket commands that would be sent to PCM
	public static final String CMD_UPDATE_AGENT = "UpdateAgent";

	public static final String CMD_UPDATE_SERVER = "UpdateServer";

	public static final String CMD_AGENT_CFG_DATA = "AgentCfgData";

	/**
	 * Sent as the name of a new PropertyDB with no values set, asking the agent for its server
	 * settings.
	 */
	public static final String CMD_SERVER_CFG_DATA = "ServerCfgData";

	public static final String CMD_PING_SERVER = "PingServer";

	public static final String CMD_CHK_AGENT_DATA_CHANGED = "ChkAgentDta";

	public static final String CMD_CFG_MODE = "Configuration_Mode";
	
	// Keys stored in the request, session
	public static final String AJAX_KEY = "AjaxReq";

	/**
	 * The request parameter named by this key selects the screen, and the one named by STATE_KEY
	 * selects its phase; the connection handler calls equals on both values.
	 */
	public static final String SCREEN_KEY = "SCREEN";

	public static final String SCREEN_LOGIN = "SCREEN_LOGIN";

	public static final String SCREEN_LOGOUT = "SCREEN_LOGOUT";

	public static final String SCREEN_AGENT_IDENTITY = "SCREEN_AGNT_IDENTITY";

	public static final String SCREEN_AGENT_CONNECTION = "SCREEN_AGNT_CONNECTION";

	public static final String SCREEN_TROUBLESHOOTING = "SCREEN_TROUBLESHOOTING";

	public static final String SCREEN_AGENT_CREDENTIALS = "SCREEN_AGNT_CREDENTIALS";

	public static final String SCREEN_DIALOG_WINDOW = "SCREEN_DIALOG";

	public static final String STATE_KEY = "STATE";

	/**
	 * In the init phase the agent's current values are loaded into the form; in the STATE_RES
	 * phase a submitted form is processed.
	 */
	public static final String STATE_INIT = "STATE_INIT";

	public static final String STATE_RES = "STATE_RES";

	// Configuration properties for server and agent
	// Server settings
	public static final String CFG_SERVER_ADDRESS_KEY = "ServerIP";

	public static final String CFG_SERVER_PASSWORD_KEY = "ServerPassword";

	public static final String CFG_SERVER_PORT_KEY = "ServerPort";

	/**
	 * This has the same text as CFG_ENCRYPT_TYPE_KEY, so both names refer to one property.
	 */
	public static final String CFG_SERVER_PROTOCOL_KEY = "EncryptionType";

	// Agent settings
	public static final String CFG_ENCRYPT_TYPE_KEY = "EncryptionType";

	public static final String CFG_AGENT_NAME_KEY = "Name";

	public static final String CFG_AGENT_DSCPTION_KEY = "Description";

	public static final String CFG_INIT_CONNECTION_KEY = "InitConnection";

	public static final String CFG_AGENT_PASSWORD_KEY = "Password";

	public static final String CFG_PCM_PORT_KEY = "Port";

	public static final String CFG_WEB_PORT_KEY = "WebPort";

	public static final String CFG_AGENT_IP_KEY = "ip_address";

	public static final String CFG_AGENT_TIME_ZONE_KEY = "timeZone";

	/**
	 * Every update message includes this boolean, telling the agent whether to restart its
	 * connection.
	 */
	public static final String CFG_RESTART_AGENT_KEY = "Restart";

	public static final String CFG_AGENT_APP_VERSION = "appVersion";

	// generic configuration properties
	public static final String CFG_SERVER_ID = "ServerID";

	public static final String CFG_AGENT_STATE_KEY = "State";

	public static final String CFG_WRAPPER_STATE_KEY = "WrapperState";

	// default values
	public static final String DEFAULT_SUBTYPE_LINUX_VALUE = "LINUX";

	public static final String DEFAULT_SUBTYPE_WINDOWS_VALUE = "WINDOWS";

	// Targets for servlet requests
	public static final String SRVLT_AGENT = "Public";

	// Constants for values output from servlets
	public static final String OUTPUT_SUCCESS = "SUCCES";

	/**
	 * Handlers return OUTPUT_SUCCESS or OUTPUT_FAIL and compare them with equals, while
	 * user-facing text goes to the result bean.
	 */
	public static final String OUTPUT_FAIL = "FAIL";

	/**
	 * The response handler copies the result bean into the request under this attribute.
	 */
	public static final String OUTPUT = "output";

	public static final String USRNAME = "USERNAME";

	public static final String PASSWORD = "PASSWORD";

	public static final String NUM_SESSIONS_KEY = "NUM_SESSIONS";
	
	//Labels
	public static final String LABEL_NO_NEED_UPDATE = "No changes have been made. Update not required";
	
	/**
	 * Used when no dispatcher instance exists or when the agent's reply is empty.
	 */
	public static final String LABEL_UNABLE_CONNECT_AGENT = "Unable to connect to the agent";
	
	/**
	 * Used when sending fails, including after the single retry.
	 */
	public static final String LABEL_UNABLE_TO_SEND_MESSAGE = "Unable to send the message";
	
	public static final String LABEL_UNABLE_TO_PROCESS_REQ = "Unable to process your request";
}

/*
 * Adds the connection screen's form field names, its title and its result-bean request attribute
 * to the shared constants.
 */
package com.hp.nis.agent.web.screen.connection;

import com.hp.nis.agent.web.constants.Constants;

public class AgentConnectionConstants extends Constants {
	public static final String TITULO_SERVER_SETUP = "Server Setup";

	// The form
	public static final String FORM = "ServerForm";

	// request attribute holding the result bean
	public static final String RESULT_BEAN_KEY = "ServerResultBean";

	// keys from the form
	public static final String FORM_INIT_CONNECTION = "FrmInitConnection";

	public static final String FORM_PORT = "FrmPort";

	/**
	 * When the agent initiates the connection, the submitted server port arrives under FORM_PORT
	 * instead.
	 */
	public static final String FORM_SERVER_PORT = "FrmSvrPort";

	public static final String FORM_ENCRYPTION = "FrmEncryption";

	public static final String FORM_SERVER_ADDRESS = "FrmSvrAddress";

}

/*
 * Handles the agent connection settings screen in two phases, chosen by request parameters. In the
 * init phase it asks the agent, through the shared socket dispatcher, for its server
 * configuration. It fills the result bean with that data and saves the values in the session as a
 * baseline. In the result phase it reads the submitted form, validates the address and compares
 * each field with that baseline, then sends only the changed settings as an update, possibly
 * followed by an OS script. Each step reads instance fields written by earlier steps, so the steps
 * must run in this order.
 */
package com.hp.nis.agent.web.screen.connection;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;
import com.hp.nis.agent.web.constants.Constants;

import java.io.File;
import java.net.ServerSocket;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AgentConnectionRequestHandler {

	/**
	 * These are copied from request parameters in doRequest and read by processRequest.
	 */
	private String screen = "";
	private String state = "";

	// form values
	private String address = "";
	/**
	 * port is sent under CFG_PCM_PORT_KEY and serverPort under CFG_SERVER_PORT_KEY; only the one
	 * matching the init-connection choice comes from the form.
	 */
	private String port = "";
	private String serverPort = "";
	private String encryption = "";

	// old form values
	private String old_address = "";
	/**
	 * This is the baseline, loaded from the agent in the init phase or reread from the session in
	 * hasChanged; old_address is also passed to the address-change script.
	 */
	private String old_port = "";
	private String old_serverPort = "";
	private String old_encryption = "";

	// initiate connection
	private boolean agent_init_conn = false;
	private boolean old_agent_init_conn = false;

	// modified booleans if something was changed
	private boolean modServerAddress = false;
	/**
	 * hasChanged sets these flags; createMsgUpdate, restartAgentConnection and setServerCfgData
	 * read them.
	 */
	private boolean modInitConn = false;
	private boolean modPort = false;
	private boolean modEncryption = false;
	/**
	 * Script details used while changing the server IP address.
	 */
	private static final String SCRIPTS_FOLDER = "sbin";
	private static final String SCRIPT_IP_CHANGED_FOR_WINDOWS = "PCMServerIPchanged.cmd";
	private static final String SCRIPT_IP_CHANGED_FOR_LINUX = "PCMServerIPchanged.sh";

	/**
	 * Returns OUTPUT_SUCCESS or OUTPUT_FAIL; any detailed message goes on the result bean that
	 * processRequest stores in the request.
	 */
	public String doRequest(HttpServletRequest req, HttpServletResponse resp,
			ServletContext context) {
		String output = Constants.OUTPUT_SUCCESS;
		try {
			screen = req.getParameter(Constants.SCREEN_KEY);
			state = req.getParameter(Constants.STATE_KEY);
			System.out
					.println("ConnectJSP::doRequest screen = " + screen
							+ ", state = " + state);
			output = processRequest(req, resp, context);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			output = Constants.OUTPUT_FAIL;
		}
		return output;
	}

	private String processRequest(HttpServletRequest req,
			HttpServletResponse resp, ServletContext context) {
		String output = Constants.OUTPUT_SUCCESS;

		AgentConnectionResultBean serverBean = new AgentConnectionResultBean();

		try {
			// store the screen and state in the bean
			serverBean.setValue(Constants.SCREEN_KEY, screen);
			serverBean.setValue(Constants.STATE_KEY, state);
			// A missing SCREEN or STATE parameter makes equals throw, and the catch below turns
			// that into OUTPUT_FAIL with the generic message.
			if (screen.equals(Constants.SCREEN_AGENT_CONNECTION)) {
				// Get data from PCM
				if (state.equals(Constants.STATE_INIT)) {
					// Bring data from PCM and populate the bean
					System.out.println("ConnectJSP::processRequest getServerCfgData()");
					output = getServerCfgData(req, serverBean);
				} else if (state.equals(Constants.STATE_RES)) {
					String out = "";
					// GET PARAMETERS FROM LOCAL AGENT FORM TO BEAN
					getDataFromRequest(req, serverBean);

					// VALIDATE THE DATA IF IS ALL CORRECT
					out = isAddressOK(req);
					// isAddressOK returns OUTPUT_SUCCESS, OUTPUT_FAIL when an octet cannot be
					// parsed, or a validation message; the three branches handle each case.
					if (out.equals(Constants.OUTPUT_SUCCESS)) {
						// An empty string means at least one field changed and no port conflict
						// was found; otherwise the returned text, such as the no-change label, is
						// shown instead of sending.
						out = hasChanged(req);
						if (out.equals("")){
							//AFTER DETECT A CHANGE SEND THE DATA TO PCM 
							System.out.println("ConnectJSP::processRequest calling setServerCfgData()");
							output = setServerCfgData(serverBean, req);
							// only saved values count as current, so a failed save can be retried
							if (output.equals(Constants.OUTPUT_SUCCESS))
								storeOldDataInSession(req, serverBean);
						}else{
							serverBean.setOutput(out);																			
						}
					} else if (out.equals(Constants.OUTPUT_FAIL)){
						serverBean.setOutput("Failed when validating ip address");
						System.out.println("ConnectJSP::processRequest failed validating IP address()");
					} else {
						serverBean.setOutput(out);
						System.out.println("ConnectJSP::processRequest failed not a valid IP address()");
					}
				}
			}// end if screen
		} catch (Exception e) {
			System.out.println("ConnectJSP::processRequest EXCEPTION!! = "
					+ e.toString());
			e.printStackTrace(System.out);
			output = Constants.OUTPUT_FAIL;
			serverBean.setOutput(Constants.LABEL_UNABLE_TO_PROCESS_REQ);
			e.printStackTrace(System.out);
		}
		// store the result in the request
		req.setAttribute(AgentConnectionConstants.RESULT_BEAN_KEY,
				serverBean);

		return output;
	}

	private String getServerCfgData(HttpServletRequest req,
			AgentConnectionResultBean serverBean) {
		String out = Constants.OUTPUT_SUCCESS;

		// server stuff
		SocketDispatcher socketD = SocketDispatcher.getInstance();
		// If the first send fails, the code retries once on whatever instance getInstance returns
		// at that point.
		if (socketD != null) {
			boolean sendOk = socketD.sendCmd(new PropertyDB(
					Constants.CMD_SERVER_CFG_DATA).toString());
			if (!sendOk) {
				socketD = SocketDispatcher.getInstance();
				if (socketD != null) {
					sendOk = socketD.sendCmd(new PropertyDB(
							Constants.CMD_SERVER_CFG_DATA).toString());
				}
			}
			if (!sendOk) {
				System.out
						.println("ConnectJSP::getServerCfgData send failed!");
				out = Constants.OUTPUT_FAIL;
				serverBean.setOutput(Constants.LABEL_UNABLE_TO_SEND_MESSAGE);
			} else { // sendOk == true
				String res = socketD.receiveData();
				EasyProperties serverCfgData = new EasyProperties();
				serverCfgData.setData(res);
				old_address = serverCfgData.getStringValue(
						Constants.CFG_SERVER_ADDRESS_KEY, "127.0.0.1");
				old_encryption = serverCfgData.getStringValue(
						Constants.CFG_ENCRYPT_TYPE_KEY, "0");
				old_agent_init_conn = serverCfgData.getBooleanValue(
						Constants.CFG_INIT_CONNECTION_KEY, false);
				old_serverPort = serverCfgData.getStringValue(
						Constants.CFG_SERVER_PORT_KEY, "2925");
				old_port = serverCfgData.getStringValue(
						Constants.CFG_PCM_PORT_KEY, "2925");
				// PRE-POPULATE FORM WITH DATA FROM AGENT
				serverBean.setValue(AgentConnectionConstants.FORM_SERVER_ADDRESS,old_address);
				serverBean.setValue(AgentConnectionConstants.FORM_PORT, old_port);
				serverBean.setValue(AgentConnectionConstants.FORM_SERVER_PORT, old_serverPort);
				serverBean.setValue(AgentConnectionConstants.FORM_ENCRYPTION, old_encryption);
				serverBean.setAgentInitConn(old_agent_init_conn);

				// store old data in the session
				storeOldDataInSession(req, serverBean);
			}
		} else {
			System.out
					.println("ConnectJSP::getServerCfgData socket was NULL!");
			out = Constants.OUTPUT_FAIL;
			serverBean
					.setOutput(Constants.LABEL_UNABLE_CONNECT_AGENT);
		}

		return out;
	}

	private void storeOldDataInSession(HttpServletRequest req,
			AgentConnectionResultBean serverBean) {
		// A session must already exist, because getSession(false) does not create one and
		// synchronizing on null throws NullPointerException.
		HttpSession session = req.getSession(false);
		synchronized (session) {
			session.setAttribute(AgentConnectionConstants.FORM_SERVER_ADDRESS,
					serverBean.getValue(AgentConnectionConstants.FORM_SERVER_ADDRESS));
			session.setAttribute(AgentConnectionConstants.FORM_PORT, serverBean
					.getValue(AgentConnectionConstants.FORM_PORT));
			session.setAttribute(
					AgentConnectionConstants.FORM_SERVER_PORT,
					serverBean.getValue(AgentConnectionConstants.FORM_SERVER_PORT));
			session.setAttribute(AgentConnectionConstants.FORM_ENCRYPTION,
					serverBean.getValue(AgentConnectionConstants.FORM_ENCRYPTION));
			session.setAttribute(
					AgentConnectionConstants.FORM_INIT_CONNECTION,
					new Boolean(serverBean.isAgentInitConn()));
		}
	}

	/**
	 * Sends only the changed settings and retries once on a failed send; the agent's reply text
	 * becomes the bean's output, and an empty reply counts as failure.
	 */
	private String setServerCfgData(AgentConnectionResultBean serverBean,
			HttpServletRequest req) {
		String out = Constants.OUTPUT_SUCCESS;
		try {
			// server stuff
			SocketDispatcher socketD = SocketDispatcher.getInstance();
			if (socketD != null) {
				PropertyDB msgUpdate = createMsgUpdate(serverBean, req);
				boolean sendOk = socketD.sendCmd(msgUpdate.toString());
				if (!sendOk) {
					socketD = SocketDispatcher.getInstance();
					if (socketD != null) {
						sendOk = socketD.sendCmd(msgUpdate.toString());
					}
				}
				if (sendOk) { // sendOk == true
					String r = socketD.receiveData();
					serverBean.setOutput(r);
					// no answer: the connection to the agent broke
					if (r.equals("")) {
						out = Constants.OUTPUT_FAIL;
						serverBean.setOutput(Constants.LABEL_UNABLE_CONNECT_AGENT);
					}
				} else {
					out = Constants.OUTPUT_FAIL;
					serverBean.setOutput(Constants.LABEL_UNABLE_TO_SEND_MESSAGE);
				}
			} else {
				out = Constants.OUTPUT_FAIL;
				serverBean.setOutput(Constants.LABEL_UNABLE_CONNECT_AGENT);
			}
			// the script follows an address change only once the agent has taken it
			if(modServerAddress && out.equals(Constants.OUTPUT_SUCCESS)){
				// On an OS that matches neither name, cmd stays empty and Runtime.exec throws,
				// which the catch below reports while still returning success.
				String[] cmd = new String[0];
				String os = System.getProperty("os.name");
				if(new File(SCRIPTS_FOLDER).exists()){
					if (os.toUpperCase().indexOf("LINUX") != -1) {
						cmd = new String[] { SCRIPTS_FOLDER + File.separator + SCRIPT_IP_CHANGED_FOR_LINUX, old_address, address };
					} else if (os.toUpperCase().indexOf("WINDOWS") != -1) {
						cmd = new String[] { SCRIPTS_FOLDER + File.separator + SCRIPT_IP_CHANGED_FOR_WINDOWS, old_address, address };
					}
					try{
						Runtime rt = Runtime.getRuntime();
						// The script is started without waiting for it, and its exit status is not
						// read.
						rt.exec(cmd);
						return out;
					} catch(Exception e) {
						e.printStackTrace();
						return out;
					}
				}else{
					// This message replaces the agent's reply, and the update is still reported as
					// a success.
					serverBean.setOutput("Unable to locate the sbin folder, IDM scritps were not executed");
					return Constants.OUTPUT_SUCCESS;
				}
			}
		} catch (Exception e) {
			out = Constants.OUTPUT_FAIL;
			serverBean.setOutput(Constants.LABEL_UNABLE_CONNECT_AGENT);
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Only changed keys are included. For example, when only the encryption changes from "0" to
	 * "1", the message carries EncryptionType=1 and Restart=true.
	 */
	private PropertyDB createMsgUpdate(AgentConnectionResultBean serverBean,HttpServletRequest req) {
		// create the property note with the id
		PropertyDB newCfgData = new PropertyDB(Constants.CMD_UPDATE_AGENT);
		// first the server address
		if (modServerAddress) {
			newCfgData.setString(null, Constants.CFG_SERVER_ADDRESS_KEY,
					serverBean.getValue(AgentConnectionConstants.FORM_SERVER_ADDRESS));
		}
		// if port change
		if (modPort) {
			// When the agent initiates, the server port is sent; otherwise the agent's own port is
			// sent under CFG_PCM_PORT_KEY.
			if (serverBean.isAgentInitConn()) {
				newCfgData.setString(null, Constants.CFG_SERVER_PORT_KEY,
						serverBean.getValue(AgentConnectionConstants.FORM_SERVER_PORT));
			} else {
				newCfgData.setString(null, Constants.CFG_PCM_PORT_KEY, serverBean
						.getValue(AgentConnectionConstants.FORM_PORT));
			}
		}
		// encryption change?
		if (modEncryption) {
			newCfgData.setString(null, Constants.CFG_ENCRYPT_TYPE_KEY,
					serverBean.getValue(AgentConnectionConstants.FORM_ENCRYPTION));
		}
		// initiate connection changed?
		if (modInitConn) {
			newCfgData.setBoolean(null, Constants.CFG_INIT_CONNECTION_KEY,
					serverBean.isAgentInitConn());
		}
		// hmm do we need to restart the connection
		newCfgData.setBoolean(null, Constants.CFG_RESTART_AGENT_KEY,
				restartAgentConnection(req));
		return newCfgData;
	}

	/**
	 * A missing encryption parameter leaves encryption null, and areEncryptionsEqual then throws;
	 * processRequest catches that.
	 */
	private String getDataFromRequest(HttpServletRequest req, AgentConnectionResultBean serverBean) {
		String out = Constants.OUTPUT_SUCCESS;
		try {
			address = req.getParameter(AgentConnectionConstants.FORM_SERVER_ADDRESS);
			encryption = req.getParameter(AgentConnectionConstants.FORM_ENCRYPTION);
			// A checkbox-style field: its presence alone, whatever its value, turns init
			// connection on.
			if (req.getParameter(AgentConnectionConstants.FORM_INIT_CONNECTION) != null)
				agent_init_conn = true;
			else
				agent_init_conn = false;

			HttpSession session = req.getSession(false);
			// If no address was submitted, the session baseline is used, so the address counts as
			// unchanged.
			if (address == null) {
				synchronized (session) {
					address = (String) session
							.getAttribute(AgentConnectionConstants.FORM_SERVER_ADDRESS);
				}
			}
			// The form's FORM_PORT value is the server port when the agent initiates, and the
			// agent's own port otherwise; the other port keeps its baseline value, so it shows no
			// change.
			if (agent_init_conn) {
				synchronized (session) {
					port = (String) session
							.getAttribute(AgentConnectionConstants.FORM_PORT);
				}
				serverPort = req
						.getParameter(AgentConnectionConstants.FORM_PORT);
			} else {
				port = req.getParameter(AgentConnectionConstants.FORM_PORT);
				synchronized (session) {
					serverPort = (String) session
							.getAttribute(AgentConnectionConstants.FORM_SERVER_PORT);
				}
			}
			// store the data in the bean
			serverBean.setAgentInitConn(agent_init_conn);
			serverBean.setValue(AgentConnectionConstants.FORM_PORT, port);
			serverBean.setValue(AgentConnectionConstants.FORM_SERVER_PORT, serverPort);
			serverBean.setValue(AgentConnectionConstants.FORM_ENCRYPTION, encryption);
			serverBean.setValue(AgentConnectionConstants.FORM_SERVER_ADDRESS, address);
		} catch (Exception e) {
			out = Constants.OUTPUT_FAIL;
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * True when encryption or init connection changed, or when the port changed while the agent
	 * does not initiate; a server-port-only change gives false.
	 */
	private boolean restartAgentConnection(HttpServletRequest req) {
		boolean out = false;
		if (modEncryption || modInitConn || (modPort && !agent_init_conn))
			out = true;
		return out;
	}

	private String isAddressOK(HttpServletRequest req) {
		String output = Constants.OUTPUT_SUCCESS;
		// Addresses are checked only when the agent initiates the connection.
		if (!agent_init_conn)
			return output; // the address is only checked when the agent
		// initiates the connection
		Pattern pattern = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
		Matcher matcher = pattern.matcher(address);
		if (matcher.find()) {
			output = checkAddressRange();
		} else {
			output = "IP Address field did not match a regular address pattern";
		}
		return output;
	}

	private String checkAddressRange() {
		String output = Constants.OUTPUT_SUCCESS;
		StringTokenizer strToken = new StringTokenizer(address, ".");
		while (strToken.hasMoreTokens()) {
			String sOctet = strToken.nextToken();
			try {
				if (sOctet.startsWith("0") && sOctet.length() > 1) {
					output = "Octets should not start with zero";
					return output;
				}
				Integer iOctet = new Integer(sOctet);
				if (iOctet.intValue() < 0 || iOctet.intValue() > 255) {
					output = "IP Address out of range";
					break;
				}
			} catch (NumberFormatException nfe) {
				output = Constants.OUTPUT_FAIL;
				nfe.printStackTrace();
			}
		}
        // These parses rely on the earlier pattern match having guaranteed four numeric parts.
        String[] ips = address.split("\\.");
		int firstOct = Integer.parseInt(ips[0]);
		int SecondOct = Integer.parseInt(ips[1]);
		int ThirdOct = Integer.parseInt(ips[2]);
		int FourOct = Integer.parseInt(ips[3]);
		if(address.equals("0.0.0.0")){
			output = "IP address is not valid";
		}
		if(address.equals("255.255.255.255")){
			output = "Broadcast IP address is not allowed";
		}
		if(firstOct == 127){
			output = "Loopback block IP addresses are not allowed";
		}
		if(firstOct >= 224 && firstOct <= 239){
			output = "Multicast IP addresses are not allowed";
		}
		if(address.startsWith("223.255.255.") || ( (firstOct >= 240 && firstOct <= 255) && (SecondOct < 255 || ThirdOct < 255 || FourOct < 255)) ){
			output = "Reserved addresses are not allowed";
		}

		return output;
	}

	/**
	 * Reads the baseline from the session, so the init phase must have stored it first; a missing
	 * attribute throws during the cast or unboxing, and processRequest catches it.
	 */
	private String hasChanged(HttpServletRequest req) {
		String out = "";
		HttpSession session = req.getSession(false);
		old_address = (String) session.getAttribute(AgentConnectionConstants.FORM_SERVER_ADDRESS);
		old_port = (String) session.getAttribute(AgentConnectionConstants.FORM_PORT);
		old_serverPort = (String) session.getAttribute(AgentConnectionConstants.FORM_SERVER_PORT);
		old_encryption = (String) session.getAttribute(AgentConnectionConstants.FORM_ENCRYPTION);
		old_agent_init_conn = ((Boolean) session
				.getAttribute(AgentConnectionConstants.FORM_INIT_CONNECTION))
				.booleanValue();
		if (!old_address.equals(address))
			modServerAddress = true;
		System.out.println("ConnectJSP::hasChanged old InitConn = "
				+ old_agent_init_conn + ", new initConn = " + agent_init_conn);
		if (old_agent_init_conn != agent_init_conn)
			modInitConn = true;
		if (!old_port.equals(port) || !old_serverPort.equals(serverPort)) {
			// The port-availability test runs only when the agent listens itself; the message
			// blocks sending even though modPort is set.
			if (!agent_init_conn && !isPortAvailable(port)){
				out = "Port already in use, please select another port";
			}
			modPort = true;
		}
		// Uses areEncryptionsEqual rather than equals, because the agent may report either a name
		// or a code.
		modEncryption = !areEncryptionsEqual(encryption, old_encryption);
		if (!modServerAddress && !modInitConn && !modPort && !modEncryption) {
			out = Constants.LABEL_NO_NEED_UPDATE;
		}
		return out;
	}

	/**
	 * Treats "0" and "Plain Text" as equal, and "1" and "SSL", with names matched ignoring case;
	 * any other value gives false and so counts as a change.
	 */
	private boolean areEncryptionsEqual(String encryption, String oldEncryption) {
		boolean out = false;
		if (encryption.equals("0")) { // plain text
			if (oldEncryption.equalsIgnoreCase("Plain Text")
					|| oldEncryption.equalsIgnoreCase("0"))
				out = true;
		} else if (encryption.equals("1")) { // SSL
			if (oldEncryption.equalsIgnoreCase("SSL")
					|| oldEncryption.equalsIgnoreCase("1"))
				out = true;
		} else if (encryption.equalsIgnoreCase("Plain Text")) {
			if (oldEncryption.equalsIgnoreCase("Plain Text")
					|| oldEncryption.equalsIgnoreCase("0"))
				out = true;
		} else if (encryption.equalsIgnoreCase("SSL")) {
			if (oldEncryption.equalsIgnoreCase("SSL")
					|| oldEncryption.equalsIgnoreCase("1"))
				out = true;
		}
		return out;
	}

	/**
	 * Binds a ServerSocket on the port and closes it. A port in use, non-numeric text or a value
	 * outside 0 to 65535 gives false, while 0 binds any free port and so gives true.
	 */
	private boolean isPortAvailable(String sPort) {
		boolean out = false;
		try {
			int port = Integer.parseInt(sPort);
			ServerSocket server = new ServerSocket(port);
			server.close();
			out = true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return out;
	}
}

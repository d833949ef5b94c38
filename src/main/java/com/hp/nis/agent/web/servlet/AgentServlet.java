/*
 * A servlet that routes browser requests by their SCREEN parameter to request and response handler
 * pairs, then forwards to the matching JSP. doGet serves AJAX polls itself by asking the agent,
 * through the shared SocketDispatcher, for its data and writing the fields as XML. It also serves
 * dialog result polls from a ping kept in the session, and sends everything else to doPost. doPost
 * checks the session and calls services, and any exception becomes an ErrorResultBean shown on
 * Error.jsp. The identity, connection, troubleshooting and credentials methods run doRequest, then
 * doResponse on "SUCCES" or "FAIL", while the dialog method redirects on success so the browser
 * polls doGet.
 */
package com.hp.nis.agent.web.servlet;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;
import com.hp.nis.agent.web.screen.connection.AgentConnectionRequestHandler;
import com.hp.nis.agent.web.screen.connection.AgentConnectionResponseHandler;
import com.hp.nis.agent.web.screen.credentials.AgentCredentialsRequestHandler;
import com.hp.nis.agent.web.screen.credentials.AgentCredentialsResponseHandler;
import com.hp.nis.agent.web.screen.dialog.DialogRequestHandler;
import com.hp.nis.agent.web.screen.dialog.DialogResponseHandler;
import com.hp.nis.agent.web.screen.dialog.DialogResultBean;
import com.hp.nis.agent.web.screen.error.ErrorResponseHandler;
import com.hp.nis.agent.web.screen.error.ErrorResultBean;
import com.hp.nis.agent.web.screen.identity.AgentIdentityRequestHandler;
import com.hp.nis.agent.web.screen.identity.AgentIdentityResponseHandler;
import com.hp.nis.agent.web.screen.troubleshoot.TroubleRequestHandler;
import com.hp.nis.agent.web.screen.troubleshoot.TroubleResponseHandler;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***************************************************
 * <pre>
 * AgentServlet extends HttpServlet
 *
 * 	<b>Purpose:</b>
 * 	Receives requests and dispatches appropriate 
 * 	Request/Response handlers
 * </pre>
 **************************************************/
public class AgentServlet extends HttpServlet {

	/*************************************************************************
	 * doGet(req, resp)
	 * @param req - the HTTP request
	 * @param resp - the HTTP response
	 * @exception ServletException
	 * @exception IOException
	 *************************************************************************/
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    	// SCREEN picks the page and STATE picks its phase; both are read before the AJAX check,
    	// although only the non-AJAX paths use them.
    	String screen = req.getParameter("SCREEN");
    	String state = req.getParameter("STATE");
    	
    	// Any AjaxReq value, even an empty one, marks an AJAX poll, since only its presence is
    	// tested. The return keeps the poll out of doPost, so it never forwards to a JSP.
    	String ajax = req.getParameter("AjaxReq");
    	if (ajax != null) {
    		resp.setContentType("text/xml");
    		resp.setHeader("Cache-Control", "no-cache");
    		// The XML header and the opening body tag go out before checkForDataChanges runs, so
    		// the elements it writes land inside body. If it writes nothing, the reply is an empty
    		// body element.
    		resp.getWriter().write("<?xml version=\"1.0\"?>");
    		resp.getWriter().write("<body>");
    		checkForDataChanges(resp);
    		resp.getWriter().write("</body>");
    		return;
    	}
    	
    	System.out.println("doGet::ajaxReq = " + ajax + ", screen = '" + screen +
    			"', state = '" + state + "'");
    	// A running dialog's results are handled here rather than in doPost()

    	if ((screen != null) && (state != null)) {
    		// This is the result phase of a dialog, reached when the browser follows the redirect
    		// that dialogWin sends after a successful request.
    		if (screen.equals("SCREEN_DIALOG") && state.equals(
    				"STATE_RES")) {
    			System.out.println("doGet::Issuing Ping");
    			HttpSession session = req.getSession();
    			DialogRequestHandler.Ping ping = null;
    			// The ping attribute is read while holding the session's lock, so this read is
    			// ordered with other code that synchronizes on the same session object.
    			synchronized (session) {
    				ping = (DialogRequestHandler.Ping) session.getAttribute("ping");
    			}
    			// If no ping is stored, the page still gets a bean, holding whatever defaults
    			// DialogResultBean gives it.
    			DialogResultBean dBean = new DialogResultBean();
    			if (ping != null) {
    				dBean.setRes(ping.getOutput());
    				dBean.setProcessRunning(ping.isRunning());
    				dBean.setTitle("Ping PCM Server");

    				// The ping is removed only once it is complete, so repeated polls while it
    				// runs see its output so far. The poll after completion finds no ping and gets
    				// the default bean.
    				if (ping.isComplete()) {
    					session.removeAttribute("ping");
    				}
    			}
    			// The bean reaches DialogWindow.jsp through the request attribute "output".
    			req.setAttribute("output", dBean);
    			gotoPage(req, resp, "/DialogWindow.jsp", this.getServletContext());
    			return;
    		}
    	}
    	// Default action for Get:
    	// Simply call the Post method 
    	doPost(req, resp);
    }

	/*************************************************************************
	 * doPost(req, resp)
	 * @param req - the HTTP request
	 * @param resp - the HTTP response
	 * @exception ServletException
	 * @exception IOException
	 *************************************************************************/
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
		// Every doGet request that is neither an AJAX poll nor a dialog result poll also arrives
		// here.
		ServletContext context = this.getServletContext();
		
		// Verify (or create) session and finally create the response
		System.out.println("doPost::Entered");
		try {
			// When verifySession fails, it has already attached an ErrResBean to the request, and
			// error then displays it.
			if (verifySession(req, resp, context)) {
				services(req, resp, context);
			} else {
				System.out.println("doPost::Calling Error()");
				error(req, resp, context);
			}

		} catch (Exception e) {
			// The message joins the exception text and its first two stack frames with <br> so
			// that they show on separate lines in the HTML error page.
			StackTraceElement[] ste = e.getStackTrace();
			System.out.println("doPost::Exception = " + e.toString());
			e.printStackTrace(System.out);
			ErrorResultBean eBean = new ErrorResultBean();
			eBean.setTitle("Error");
			String emsg = "Unable to process your request due to unexpected exception!<br> " + 
				e.toString() + "<br> " + ste[0].toString() + "<br> " + ste[1].toString();
			eBean.setErrorMsg(emsg);
			req.setAttribute("ErrResBean", eBean);
			error(req, resp, context);
			
		}
		
	}

	/*************************************************************************
	 * checkForDataChanges(resp);
	 * @param resp - the HTTP response
	 * @exception IOException
	 * 
	 * Sends a ChkAgentDta request to the agent, retrying once on failure.
	 * If the agent answers with data, the known fields are relayed to the
	 * client as XML elements. If there is no socket, only the current agent
	 * state is written.
	 *************************************************************************/
    private void checkForDataChanges(HttpServletResponse resp) throws IOException {
    	// getInstance can return null, and that case writes only the current agent state.
    	SocketDispatcher socketD = SocketDispatcher.getInstance();
    	if (socketD != null) {

    		// The command is a PropertyDB named "ChkAgentDta", serialized by toString. If sending
    		// fails, the instance is fetched again, which may be a new one, and the command is
    		// sent once more. If that also fails, only a log line is written and the body stays
    		// empty.
    		boolean sendOk = socketD.sendCmd((new PropertyDB(
    				"ChkAgentDta")).toString());
    		if (!sendOk) {
    			socketD = SocketDispatcher.getInstance();
    			if (socketD != null) {
    				sendOk = socketD.sendCmd((new PropertyDB("ChkAgentDta").toString()));
    			}
    		}
    		// The reply is parsed into EasyProperties. An empty result returns at once, leaving
    		// the body with no elements.
    		if (sendOk  && (socketD != null)) {
    			String res = socketD.receiveData();
    			EasyProperties agentCfgData = new EasyProperties();
    			agentCfgData.setData(res);
    			if (agentCfgData.isEmpty()) {
    				return;
    			}
    			System.out.println("AJAX::CheckForDataChanged::Agent res = '" + res + "'");
    			// Each known key is written, when present, as an element of the same name in this
    			// fixed order; for example Name=A1 becomes <Name>A1</Name>. Keys not on this list
    			// are dropped.
    			String value = agentCfgData.getStringValue("Name");
    			if (value != null) {
    				resp.getWriter().write("<Name>" + value + "</Name>");
    			}
    			value = agentCfgData.getStringValue("Description");
    			if (value != null) {
    				resp.getWriter().write("<Description>" + value + "</Description>");
    			}
    			value = agentCfgData.getStringValue("State");
    			if (value != null) {
    				resp.getWriter().write("<State>" + value + "</State>");
    			}
    			value = agentCfgData.getStringValue("InitConnection");
    			if (value != null) {
    				resp.getWriter().write("<InitConnection>" + value + "</InitConnection>");
    			}
    			value = agentCfgData.getStringValue("ip_address");
    			if (value != null) {
    				resp.getWriter().write("<ip_address>" + value + "</ip_address>");
    			}
    			value = agentCfgData.getStringValue("ServerIP");
    			if (value != null) {
    				resp.getWriter().write("<ServerIP>" + value + "</ServerIP>");
    			}
    			value = agentCfgData.getStringValue("timeZone");
    			if (value != null) {
    				resp.getWriter().write("<timeZone>" + value + "</timeZone>");
    			}
    			value = agentCfgData.getStringValue("appVersion");
    			if (value != null) {
    				resp.getWriter().write("<appVersion>" + value + "</appVersion>");
    			}
    			value = agentCfgData.getStringValue("WebPort");
    			if (value != null) {
    				resp.getWriter().write("<WebPort>" + value + "</WebPort>");
    			}
    			value = agentCfgData.getStringValue("ServerPort");
    			if (value != null) {
    				resp.getWriter().write("<ServerPort>" + value + "</ServerPort>");
    			}
    			value = agentCfgData.getStringValue("Port");
    			if (value != null) {
    				resp.getWriter().write("<Port>" + value + "</Port>");
    			}
    			value = agentCfgData.getStringValue("EncryptionType");
    			if (value != null) {
    				resp.getWriter().write("<EncryptionType>" + value + "</EncryptionType>");
    			}

    		} else {
    			// Nothing is written here, so the client receives an empty body element.
    			System.out.println("AJAX::CheckForDataChanged::sendCmd failed!!");
    		}
    	} else {
    		// No socket to the agent: just report the current agent state
    		System.out.println("AJAX::CheckForDataChanged::Socket was NULL!!"); 
    		// The state comes from AgentIdentityRequestHandler.getAgentState rather than from the
    		// agent.
    		resp.getWriter().write("<State>" + AgentIdentityRequestHandler.getAgentState() + "</State>");
    		return;
    	}
    }
    
	/*************************************************************************
	 * verifySession(req, resp, context)
	 * @param req - the HTTP request
	 * @param resp - the HTTP response
	 * @param context - the current servlet context
	 * @return the state of the current session
	 * 
	 * Requests without a SCREEN parameter pass. For the login screen
	 * a new session is created if none exists. Otherwise a missing
	 * session fails and an error result bean is attached to the request.
	 *************************************************************************/
    private boolean verifySession(HttpServletRequest req, 
    		HttpServletResponse resp, ServletContext context) {
    	
    	// getSession(false) returns null rather than creating a session, so this only detects an
    	// existing session.
    	HttpSession session = req.getSession(false);
    	String service = req.getParameter("SCREEN");
    	// A request without SCREEN passes; services then invalidates any session it finds.
    	if (service == null) {
    		return true;
    	}
    	
    	// Only the login screen may create a session. Any other screen that arrives without a
    	// session fails.
    	if (service.equals("SCREEN_LOGIN") && session == null) {
        	// Get a brand new session
    		session = req.getSession(true);
    	}
    	if (session == null) {
    		// Build an error result for the error page
           	ErrorResultBean errBean = new ErrorResultBean();
        	errBean.setTitle("Error");
        	errBean.setErrorMsg("Invalid session, please login again");
        	// The ErrResBean attribute is left on the request for the error method, which the
        	// caller runs next.
        	req.setAttribute("ErrResBean", errBean);
            return false;
    	}
   		return true;
	}

    
	/*************************************************************************
	 * checkForConnection(req, resp, nSessions)
	 * @param req - the HTTP request
	 * @param resp - the HTTP response
	 * @param nSessions - the number of active sessions
	 * 
	 * For the first session, writes whether the socket is authenticated
	 * with the server, then requests the current agent configuration
	 * data and writes it to the response.
	 *************************************************************************/
    private void checkForConnection(HttpServletRequest req, 
    		HttpServletResponse resp, int nSessions) {

		System.out.println("checkForConn::nSessions = " + nSessions);

		// Output is written only when nSessions is exactly 1; for any other count the response is
		// left untouched.
		if (nSessions == 1) {
			String r = "";
			SocketDispatcher sockD = SocketDispatcher.getInstance();
			// The status line comes first, followed on the next line by the raw configuration
			// reply from the agent.
			if (!sockD.isAuth()) {
				try {
					resp.getWriter().println("NOT AUTHENTICATED");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				// already authenticated, continue as usual
				try {
					resp.getWriter().println("AUTHENTICATED");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}				
			}
			// Request the current agent configuration data
			sockD.sendCmd((new PropertyDB("AgentCfgData")).toString());
			// The reply is received right after the command is sent, so reply and request are
			// paired on the shared socket.
			r = sockD.receiveData();
			try {
				resp.getWriter().println(r);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
    
	/**
	 * Logs the request and dispatches on SCREEN. A missing SCREEN ends the session, and screens
	 * that match no branch produce no output.
	 */
	private void services(HttpServletRequest req, HttpServletResponse resp, 
		ServletContext context) {
		
		String page = req.getParameter("SCREEN");
		
		System.out.println("Services::page = " + page);
		System.out.println("Services::req cntx path = " + req.getContextPath());
		System.out.println("Services::req content type = " + req.getContentType());
		// While parameters are logged, any name containing "Password" (case-sensitive) has its
		// value masked as "*****".
		String aname = "Null";
		Object aval = "Null";
		Enumeration<String> params = req.getParameterNames();
		while (params.hasMoreElements()) {
			aname = params.nextElement();
			// passwords are not logged
			aval = aname.indexOf("Password") != -1 ? "*****" : req.getParameter(aname);
			System.out.println("Services::req parameter names: '" + aname + "' = " + aval);
		}
		System.out.println("Services::resp = " + resp.toString());
		System.out.println("\nServices::cntx path = " + context.getContextPath());
		System.out.println("Services::cntx servlet context name = " + context.getServletContextName());
		
		// With no SCREEN, the session is invalidated and nothing is forwarded. Exceptions from
		// invalidate, such as one for an already invalidated session, are ignored.
		if (page == null) {
			HttpSession session = req.getSession(false);
			if (session == null) {
				return;
			}
			synchronized (session) {
				try {
					session.invalidate();
				} catch (Exception  ex) {};
			}
			return;
		}
		
		// The login check uses endsWith, so a value such as "X_SCREEN_LOGIN" also goes to login,
		// while the other screens below must match exactly.
		if (page.endsWith("SCREEN_LOGIN")) {
			doLogin(req, resp, context);
			return;
		}
		
		System.out.println("Services::after doLogin check page = " + page);
		
		//  Now onto the real work...
		if (page.equals("SCREEN_AGNT_IDENTITY")) {
			/*****************************************************
			 * Service Request here for agent identity
			 *****************************************************/
			agentIdentity(req, resp, context);
	                            
		} else if (page.equals("SCREEN_AGNT_CONNECTION")) {
			/**************************************************
			 * Service received here for agent connection
			 **************************************************/
            agentConnection(req, resp, context);
            
		} else if (page.equals("SCREEN_TROUBLESHOOTING")) {
			/**************************************************
			 * Service received here for troubleshooting request
			 **************************************************/
            troubleshoot(req, resp, context);
            
		} else if (page.equals("SCREEN_AGNT_CREDENTIALS")) {
			/**************************************************
			 * Service received here for agent credentials
			 **************************************************/
            agentCredentials(req, resp, context);
			
		} else if (page.equals("SCREEN_DIALOG")) {
			/**************************************************
			 * Dialog running here
			 **************************************************/
            dialogWin(req, resp, context);

		} else if (page.equals("SCREEN_LOGOUT")) {
			/*****************************************************
			 * Service Request here for logout
			 *****************************************************/
            doLogout(req, resp, context);

		}
		
	}
	
    /**
     * Login only forwards to index.jsp; no credentials are checked here.
     */
    private void doLogin(HttpServletRequest req, 
			HttpServletResponse resp, ServletContext context) {
		
		gotoPage(req, resp, "/index.jsp", context);

	}

	/**
	 * The session exists here because verifySession fails SCREEN_LOGOUT requests that have none.
	 * After invalidating it, the error page shows the logout message with its home button enabled.
	 */
	private void doLogout(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
    	HttpSession session = req.getSession(false);
		synchronized (session) {
			session.invalidate();
        	ErrorResultBean eBean = new ErrorResultBean();
        	eBean.setTitle("Log Out");
        	eBean.setErrorMsg("You logged out successfully");
        	eBean.setHomeBton(true);
        	req.setAttribute("ErrResBean", eBean);
			error(req, resp, context);
		}
	}

	/**
	 * Both outcomes run the response handler and forward to the same JSP. Any other result string
	 * forwards nothing and leaves the response empty.
	 */
	private void agentIdentity(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
		AgentIdentityRequestHandler areq = new AgentIdentityRequestHandler();
		String output = areq.doRequest(req, resp, context);

		if (output.equals("SUCCES")) {
			AgentIdentityResponseHandler aresp = 
				new AgentIdentityResponseHandler();
			output = aresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentIdentity.jsp", context);
		} else if (output.equals("FAIL")) {
			AgentIdentityResponseHandler aresp = 
				new AgentIdentityResponseHandler();
			output = aresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentIdentity.jsp", context);
		}
	}

	/**
	 * Follows the same pattern as agentIdentity: the response handler runs on "SUCCES" or "FAIL",
	 * then AgentConnection.jsp is shown.
	 */
	private void agentConnection(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
		AgentConnectionRequestHandler sreq = new AgentConnectionRequestHandler();
		String output = sreq.doRequest(req, resp, context);

		if (output.equals("SUCCES")) {
			AgentConnectionResponseHandler sresp = 
				new AgentConnectionResponseHandler();
			output = sresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentConnection.jsp", context);
		} else if (output.equals("FAIL")) {
			AgentConnectionResponseHandler sresp = 
				new AgentConnectionResponseHandler();
			output = sresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentConnection.jsp", context);
		}
	}

	/**
	 * Follows the same pattern for troubleshooting, forwarding to Troubleshoot.jsp on either known
	 * result.
	 */
	private void troubleshoot(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
		TroubleRequestHandler treq = new TroubleRequestHandler();
		String output = treq.doRequest(req, resp, context);

		if (output.equals("SUCCES")) {
			TroubleResponseHandler tresp = 
				new TroubleResponseHandler();
			output = tresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/Troubleshoot.jsp", context);
		} else if (output.equals("FAIL")) {
			TroubleResponseHandler tresp = 
				new TroubleResponseHandler();
			output = tresp.doResponse(req, resp, context);
			gotoPage(req, resp, "/Troubleshoot.jsp", context);
		}
	}

	/**
	 * Follows the same pattern for credentials, forwarding to AgentCredentials.jsp on either known
	 * result.
	 */
	private void agentCredentials(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
		AgentCredentialsRequestHandler wReq = new AgentCredentialsRequestHandler();
		String output = wReq.doRequest(req, resp, context);

		if (output.equals("SUCCES")) {
			AgentCredentialsResponseHandler wResp = 
				new AgentCredentialsResponseHandler();
			output = wResp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentCredentials.jsp", context);
		} else if (output.equals("FAIL")) {
			AgentCredentialsResponseHandler wResp = 
				new AgentCredentialsResponseHandler();
			output = wResp.doResponse(req, resp, context);
			gotoPage(req, resp, "/AgentCredentials.jsp", context);
		}
	}

	/**
	 * On success, the browser is redirected to a GET with STATE_RES, which doGet answers from the
	 * ping stored in the session. On "FAIL", the response handler fills the dialog page instead.
	 */
	private void dialogWin(HttpServletRequest req, 
		HttpServletResponse resp, ServletContext context) {
		
		DialogRequestHandler dReq = new DialogRequestHandler();
		String output = dReq.doRequest(req, resp, context);

		if (output.equals("SUCCES")) {
			try {
				// The redirect target is relative to the current request path.
				resp.sendRedirect("Public?SCREEN=SCREEN_DIALOG&STATE=STATE_RES");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else if (output.equals("FAIL")) {
			DialogResponseHandler dResp = 
				new DialogResponseHandler();
			output = dResp.doResponse(req, resp, context);
			gotoPage(req, resp, "/DialogWindow.jsp", context);
		}
	}

	/**
	 * Shared by session failures, logout and exceptions, each of which stores an ErrResBean before
	 * calling this.
	 */
	private void error(HttpServletRequest req, HttpServletResponse resp, 
		ServletContext context) {
		
		ErrorResponseHandler eResp = new ErrorResponseHandler();
		eResp.doResponse(req, resp, context);
		gotoPage(req, resp, "/Error.jsp", context);
	}
	
  	/*******************************************************
  	 * Forwards the request to the given page
  	 *******************************************************
  	 */
 	public void gotoPage(HttpServletRequest req, HttpServletResponse resp, 
 		String URL, ServletContext context) {
 		
 		 // Any exception from forwarding, including one thrown because the response was already
 		 // committed, is printed and swallowed, so callers carry on as if the forward succeeded.
 		 try {
 			 	RequestDispatcher objDispatcher =
 			 			context.getRequestDispatcher(URL);
 		 		objDispatcher.forward(req, resp);
		} catch(Exception e) {
		    e.printStackTrace();
		}
        
    }
}

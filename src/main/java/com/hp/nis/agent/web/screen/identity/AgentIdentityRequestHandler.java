/*
 * Serves the agent identity and login screens by talking to the local agent through the
 * SocketDispatcher and by reading status files in the working directory's log folder. doRequest
 * reads SCREEN and STATE into fields, and processRequest then takes one of two paths. On the
 * initial view or the login screen it loads the agent configuration. On a result submission it
 * copies the form into the bean, compares name and description with the copies kept in the
 * session, and sends an UpdateAgent message only if they differ. The loaded or saved name and
 * description go into the session, so a session must already exist on these paths, and
 * processRequest always leaves its AgentIdentityResultBean in the request for the response
 * handler.
 */
package com.hp.nis.agent.web.screen.identity;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AgentIdentityRequestHandler
{
    /**
     * Set by doRequest and read by processRequest, these carry the current request's screen and
     * state between the two calls.
     */
    private String  screen         = "";
    private String  state          = "";
    /**
     * Form values from the latest submission, filled by getDataFromRequest; agentName and
     * description are what hasChanged compares.
     */
    private String  agentName      = "";
    private String  description    = "";
    private String  ip_address     = "";
    private String  time_zone      = "";
    private String  appVersion     = "";
    private String  agentExecState = "";

    /**
     * Values last read from the agent by getAgentCfgData; hasChanged overwrites the name and
     * description with the copies held in the session.
     */
    private String  old_agentName      = "";
    private String  old_description    = "";
    private String  old_IP_address     = "";
    private String  old_TimeZone       = "";
    private String  old_appVersion     = "";
    
    /**
     * Keys and file names for the status files read by the static helpers; the paths are relative,
     * so they resolve against the process's working directory.
     */
    private static final String LASTKNOWNERROR_KEY = "lastknownerror";
    private static final String STATEDESCRIPTION_KEY = "description";
    private static final String WRAPPER_STATUS_FOLDER = "log";
    private static final String WRAPPER_STATUS_FILE = "WrapperStatus.log";
    private static final String AGENT_STATUS_FILE = "AgentStatus.log";

    /**
     * Returns the status string from processRequest, or FAIL if reading the parameters throws; the
     * screen, state and result are all printed to standard output.
     */
    public String doRequest( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
        String output = "";

        try
        {
            screen = req.getParameter( "SCREEN" );
            state = req.getParameter( "STATE" );
            System.out.println( "doRequest::screen = '" + screen + "', state = '" + state + "'" );
            output = processRequest( req, resp, context );
        }
        catch ( Exception ex )
        {
            output = "FAIL";
            ex.printStackTrace( System.out );
        }
        System.out.println( "doRequest::output = '" + output + "'" );
        return output;
    }

    /**
     * Replaces &, <, > and double quote with their entity references (&amp; &lt; &gt; &quot;) and
     * keeps every other character; the buffer starts ten characters larger than the input.
     */
    public String escapeInput( String value )
    {
        StringBuffer escVal = new StringBuffer( value.length() + 10 );

        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            // For example, a<"b" becomes a&lt;&quot;b&quot;; a null value throws before the loop
            // starts.
            switch ( c )
            {
            case '&':
                escVal.append( "&amp;" );
                break;

            case '<':
                escVal.append( "&lt;" );
                break;

            case '>':
                escVal.append( "&gt;" );
                break;

            case '\"':
                escVal.append( "&quot;" );
                break;

            default:
                escVal.append( c );
            }
        }

        return escVal.toString();
    }

    private String processRequest( HttpServletRequest req, HttpServletResponse resp, ServletContext context )
    {
        // Stays SUCCES unless getAgentCfgData, setAgentCfgData or an exception replaces it, so an
        // unknown screen or state still succeeds, with a bean that holds just SCREEN and STATE.
        String output = "SUCCES";

        AgentIdentityResultBean agentBean = new AgentIdentityResultBean();

        try
        {
            agentBean.setValue( "SCREEN", screen );
            agentBean.setValue( "STATE", state );

            // A null SCREEN or STATE parameter makes these equals calls throw, and the catch below
            // turns that into FAIL with an explanatory message.
            if ( screen.equals( "SCREEN_AGNT_IDENTITY" ) )
            {
                if ( state.equals( "STATE_INIT" ) )
                    output = getAgentCfgData( req, agentBean );

                // Save the submitted settings if they changed
                else if ( state.equals( "STATE_RES" ) )
                {
                    String out = "";

                    // Must run before hasChanged, which compares the agentName and description
                    // fields that this call fills.
                    getDataFromRequest( req, agentBean );

                    // An empty result means the name or description differs; otherwise it holds
                    // the message shown instead of saving. With name A and description D in the
                    // session, submitting A and D yields the message, while submitting B and D
                    // yields "" and triggers the save.
                    out = hasChanged( req );

                    if ( out.equals( "" ) )
                    {
                        output = setAgentCfgData( agentBean, req );
                        // Records the saved name and description so the next identical
                        // submission is reported as unchanged; a failed save can be retried.
                        if ( output.equals( "SUCCES" ) )
                            storeOldDataInSession( req, agentBean );
                    }
                    else
                    {
                        agentBean.setOutput( out );
                    }
                }
            }
            else if ( screen.equals( "SCREEN_LOGIN" ) )
            {
                // The login screen loads the same configuration, which also stores name and
                // description in the session for later comparisons.
                output = getAgentCfgData( req, agentBean );
            }
        }
        catch ( Exception ex )
        {
            output = "FAIL";
            agentBean.setOutput( "Unable to process your request due to an exception! " + ex.getMessage() );
            ex.printStackTrace( System.out );
        }

        // Set outside the try, so the bean reaches the response handler after success, failure or
        // an exception alike.
        req.setAttribute( AgentIdentityConstants.RESULT_BEAN_KEY, agentBean );

        return output;
    }

    /**
     * This method makes the connection and talks to the agent to collect the necessary data for the agent identity page
     * and the troubleshooting page.
     * 
     * @param req
     * @param agentBean
     */
    private String getAgentCfgData( HttpServletRequest req, AgentIdentityResultBean agentBean )
    {

        System.out.println( "Identify::getAgentCfgData entered" );
        String out = "SUCCES";

        SocketDispatcher socketD = SocketDispatcher.getInstance();

        if ( socketD != null )
        {
            // The request is a PropertyDB named AgentCfgData sent as its toString text; the reply
            // is read with receiveData only after a successful send.
            boolean sendOk = socketD.sendCmd( (new PropertyDB( "AgentCfgData" )).toString() );
            System.out.println( "Identify::getAgentCfgData sendCmd returned = " + sendOk );
            if ( !sendOk )
            {
                System.out.println( "Identify::getAgentCfgData retrying sendCmd" );
                // connection must have died, try again
                socketD = SocketDispatcher.getInstance();
                // Only one retry is made; if getInstance returns null here, sendOk stays false and
                // the failure branch below runs.
                if ( socketD != null )
                {
                    sendOk = socketD.sendCmd( (new PropertyDB( "AgentCfgData" )).toString() );
                    System.out.println( "Identify::getAgentCfgData sendCmd returned = " + sendOk );
                }
            }

            // Proceeds only when a send succeeded on a non-null dispatcher, and reads the reply
            // from that same dispatcher.
            if ( sendOk && socketD != null )
            {
                System.out.println( "Identify::getAgentCfgData retrieving result" );
                String res = socketD.receiveData();

                EasyProperties agentCfgData = new EasyProperties();
                agentCfgData.setData( res );

                // Each key falls back to a fixed default when the reply lacks it, so the form
                // always gets a value; State has no default and may be null.
                old_agentName = agentCfgData.getStringValue( "Name", "Default Agent" );
                old_description = agentCfgData.getStringValue( "Description", "Default Agent Description" );
                old_IP_address = agentCfgData.getStringValue( "ip_address", "127.0.0.1" );
                old_TimeZone = agentCfgData.getStringValue( "timeZone", "Central Daylight Time (Mexico)" );
                old_appVersion = agentCfgData.getStringValue( "appVersion", "PCM C.03.00.106" );
                agentExecState = agentCfgData.getStringValue( "State", null );

                agentBean.setValue( AgentIdentityConstants.FORM_AGENT_NAME, old_agentName );
                agentBean.setValue( AgentIdentityConstants.FORM_DESCRIPTION, old_description );
                agentBean.setValue( AgentIdentityConstants.FORM_IP_ADDRESS, old_IP_address );
                agentBean.setValue( AgentIdentityConstants.FORM_TIME_ZONE, old_TimeZone );
                agentBean.setValue( AgentIdentityConstants.FORM_APP_VERSION, old_appVersion );

                // Records what the agent reported, so a later STATE_RES submission can tell
                // whether the user changed anything.
                storeOldDataInSession( req, agentBean );
            }
            else
            {
                out = "FAIL";
                agentBean.setOutput( "Unable to connect to the agent" );
            }
        }
        else
        {
            out = "FAIL";
            agentBean.setOutput( "Unable to connect to the agent" );
        }

        System.out.println( "Identify::getAgentCfgData getting agent state" );

        // These values come from local files rather than the socket, so they are filled even when
        // the agent could not be reached.
        agentBean.setValue( AgentIdentityConstants.FORM_AGENT_STATE, getAgentState() );
        agentBean.setValue( AgentIdentityConstants.FORM_AGENT_STATE_DESC, getAgentStateDesc() );
        agentBean.setValue( AgentIdentityConstants.FORM_AGENT_SERVICE_STATUS, getWrapperStatus() );

        return out;
    }

    private void storeOldDataInSession( HttpServletRequest req, AgentIdentityResultBean agentBean )
    {
        // getSession(false) does not create a session; when none exists, synchronizing on the null
        // result throws NullPointerException.
        HttpSession session = req.getSession( false );

        // Locking the session object orders these writes against hasChanged's reads in other
        // blocks that lock the same object; only name and description are kept, because hasChanged
        // compares just those two.
        synchronized ( session )
        {
            session.setAttribute( AgentIdentityConstants.FORM_AGENT_NAME, agentBean
                .getValue( AgentIdentityConstants.FORM_AGENT_NAME ) );
            session.setAttribute( AgentIdentityConstants.FORM_DESCRIPTION, agentBean
                .getValue( AgentIdentityConstants.FORM_DESCRIPTION ) );
        }
    }

    /**
     * Sends the UpdateAgent message, retrying once with a fresh dispatcher, and shows the agent's
     * reply text as the result message; no reply means the connection broke.
     */
    private String setAgentCfgData( AgentIdentityResultBean agentBean, HttpServletRequest req )
    {
        String out = "SUCCES";

        try
        {
            SocketDispatcher socketD = SocketDispatcher.getInstance();

            if ( socketD != null )
            {
                // The message is built once and resent unchanged on the retry.
                PropertyDB msgUpdate = createMsgUpdate( agentBean, req );
                boolean sendOk = socketD.sendCmd( msgUpdate.toString() );

                if ( !sendOk )
                {
                    // connection must have died, try again
                    socketD = SocketDispatcher.getInstance();
                    if ( socketD != null )
                        sendOk = socketD.sendCmd( msgUpdate.toString() );
                }

                // sendOk stays false after a failed retry or a null dispatcher on retry, so both
                // cases end here.
                if ( !sendOk )
                {
                    out = "FAIL";
                    agentBean.setOutput( "Unable to send the message" );
                }
                else
                {
                    // socketD is the dispatcher whose send succeeded, so the reply is read from
                    // that connection; any non-empty reply counts as success and is shown as the
                    // message.
                    String r = socketD.receiveData();
                    agentBean.setOutput( r );

                    // No answer: the connection to the agent broke
                    if ( r.equals( "" ) )
                    {
                        out = "FAIL";
                        agentBean.setOutput( "Unable to connect to the agent" );
                    }
                }
            }
            else
            {
                out = "FAIL";
                agentBean.setOutput( "Unable to connect to the agent" );
            }
        }
        catch ( Exception e )
        {
            // Any exception, including one thrown while building the message, is reported as a
            // lost connection.
            out = "FAIL";
            agentBean.setOutput( "Unable to connect to the agent" );
            e.printStackTrace( System.out );
        }

        return out;
    }

    private PropertyDB createMsgUpdate( AgentIdentityResultBean agentBean, HttpServletRequest req )
    {
        // Only Name, Description and the Restart flag are sent; the IP address, time zone and
        // version read from the form are not part of the update.
        PropertyDB newCfgData = new PropertyDB( "UpdateAgent" );
        newCfgData.setString( null, "Name", agentBean.getValue( AgentIdentityConstants.FORM_AGENT_NAME ) );
        newCfgData.setString( null, "Description", agentBean.getValue( AgentIdentityConstants.FORM_DESCRIPTION ) );
        // restartAgentConnection returns false in every case, so Restart is always false.
        newCfgData.setBoolean( null, "Restart", restartAgentConnection( req ) );

        return newCfgData;
    }

    private String getDataFromRequest( HttpServletRequest req, AgentIdentityResultBean agentBean )
    {
        String out = "SUCCES";

        try
        {

            // getParameter returns null for a field missing from the form, and that null is passed
            // on to the bean.
            agentName = req.getParameter( AgentIdentityConstants.FORM_AGENT_NAME );
            description = req.getParameter( AgentIdentityConstants.FORM_DESCRIPTION );
            ip_address = req.getParameter( AgentIdentityConstants.FORM_IP_ADDRESS );
            time_zone = req.getParameter( AgentIdentityConstants.FORM_TIME_ZONE );
            appVersion = req.getParameter( AgentIdentityConstants.FORM_APP_VERSION );

            agentBean.setValue( AgentIdentityConstants.FORM_AGENT_NAME, agentName );
            agentBean.setValue( AgentIdentityConstants.FORM_DESCRIPTION, description );
            agentBean.setValue( AgentIdentityConstants.FORM_IP_ADDRESS, ip_address );
            agentBean.setValue( AgentIdentityConstants.FORM_TIME_ZONE, time_zone );
            agentBean.setValue( AgentIdentityConstants.FORM_APP_VERSION, appVersion );

            // The status values are refreshed from the files, so the redisplayed page shows the
            // current state even when no update is sent.
            agentBean.setValue( AgentIdentityConstants.FORM_AGENT_STATE, getAgentState() );
            agentBean.setValue( AgentIdentityConstants.FORM_AGENT_STATE_DESC, getAgentStateDesc() );
            agentBean.setValue( AgentIdentityConstants.FORM_AGENT_SERVICE_STATUS, getWrapperStatus() );
        }
        catch ( Exception e )
        {
            // Any exception yields FAIL; values set before it remain in the bean.
            out = "FAIL";
        }
        return out;
    }

    /**
     * Tells whether the agent should restart its connection after an update; currently never requested.
     */
    private boolean restartAgentConnection( HttpServletRequest req )
    {
        return false;
    }

    private String hasChanged( HttpServletRequest req )
    {
        String out = "";

        HttpSession session = req.getSession( false );

        synchronized ( session )
        {
            // Reloads the previous name and description from the session, replacing whatever
            // getAgentCfgData left in these fields.
            old_agentName = (String) session.getAttribute( AgentIdentityConstants.FORM_AGENT_NAME );
            old_description = (String) session.getAttribute( AgentIdentityConstants.FORM_DESCRIPTION );
        }

        // Both values must match for the submission to count as unchanged, so a change in either
        // one allows the save; if the session lacks these attributes, the equals call throws and
        // processRequest's catch reports FAIL.
        if ( old_agentName.equals( agentName ) && old_description.equals( description ) )
            out = "No changes have been made. Update not required";
        else
            out = "";

        return out;
    }

    public static String getAgentState()
    {
        // Returned when the file lacks the lastknownerror key or reading it throws.
        String state = "Unknown";

        try
        {
            // Reads log/AgentStatus.log relative to the working directory through EasyProperties
            // and uses its lastknownerror value as the state text.
            EasyProperties easyFile = new EasyProperties( WRAPPER_STATUS_FOLDER + File.separator + AGENT_STATUS_FILE );
            String lastError = easyFile.getStringValue( LASTKNOWNERROR_KEY, null );
            if ( lastError != null )
            {
                state = lastError;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
        }

        return state;
    }

    public static String getAgentStateDesc()
    {
        // Stays empty when the key is absent or the read fails, so formatDescription never gets
        // null from here.
        String desc = "";
        try
        {
            EasyProperties easyFile = new EasyProperties( WRAPPER_STATUS_FOLDER + File.separator + AGENT_STATUS_FILE );
            String stateDesc = easyFile.getStringValue( STATEDESCRIPTION_KEY, null );
            if ( stateDesc != null )
            {
                desc = stateDesc;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
        }

        return formatDescription( desc );
    }

    public static String formatDescription( String desc )
    {
        // If replaceAll throws, the input is returned unchanged, so a null desc comes back as
        // null.
        String formatted = desc;

        // The pattern matches the two characters backslash and n, so the file text line1\nline2
        // becomes line1<br>line2.
        try
        {
            // Turn escaped "\n" sequences into HTML line breaks.
            formatted = desc.replaceAll( "\\\\n", "<br>" );
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
        }

        return formatted;
    }

    public static String getWrapperStatus()
    {
        // Reported when the status file is missing or reading it throws.
        String status = "STOPPED";
        try
        {
            File file = new File( WRAPPER_STATUS_FOLDER + File.separator + WRAPPER_STATUS_FILE );
            if ( file.exists() )
            {
                BufferedReader br = new BufferedReader( new FileReader( file ) );
                try
                {
                    // Only the first line is used; an empty file makes readLine return null, and
                    // that null is returned as the status.
                    status = br.readLine();
                }
                finally
                {
                    // Closed in finally, so the file is released even if readLine throws.
                    br.close();
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
        }
        return status;
    }

}

/*
 * Serves the agent credentials screen. On STATE_INIT it loads the login and web port from the
 * Tomcat configuration and both passwords from the agent. On STATE_RES it reads the form,
 * validates it, writes the changed values and notifies the agent. The session keeps the last
 * loaded or saved values as a baseline, and hasChanged compares the form with it to set the mod
 * flags that setAgentCfgData and createMsgUpdate act on. Passwords are shown as asterisk masks,
 * and a submitted field made only of asterisks counts as untouched. Results travel as "SUCCES" or
 * "FAIL" plus a message in the result bean, which is left in the request.
 */
package com.hp.nis.agent.web.screen.credentials;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.ConfigTomcat;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;

import java.net.ServerSocket;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.realm.RealmBase;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The fields carry state between the private methods of one request. The mod flags start false,
 * and nothing in this class sets them back to false.
 */
public class AgentCredentialsRequestHandler {


    private String screen="";
    private String state ="";

    // Form variables
    private String login="";
    private String agentPassword ="";
    private String confAgentPassword ="";
    private String webPort ="";
    private String serverPassword ="";
    private String confServerPassword ="";

    // Saved Form variables
    private String old_login="";
    /**
     * Together with old_login above, these hold the baseline that the form is compared against.
     * getActualData fills them from Tomcat and the agent, and hasChanged reloads them from the
     * session.
     */
    private String old_AgentPassword ="";
    private String old_ServerPassword ="";
    private String old_webPort ="";

    // Variable to control if form data change
    private boolean modLogin= false;
    /**
     * hasChanged sets a flag to true only when its field differs from the baseline. The flags
     * select which writes setAgentCfgData performs and whether the service restarts.
     */
    private boolean modAgentPassword= false;
    private boolean modWebPort=false;
    private boolean modServerPassword=false;


    /**
     * SCREEN and STATE are stored in fields before processRequest runs, because it reads them from
     * there. Any exception that escapes becomes "FAIL".
     */
    public String doRequest(HttpServletRequest req, HttpServletResponse resp, ServletContext context){

        String output="";

        try{

            // get actual screen and actual state from request
            screen=req.getParameter("SCREEN");
            state =req.getParameter("STATE");


            output = processRequest(req, resp, context);

        }catch(Exception e){
            output="FAIL";
            e.printStackTrace(System.out);
        }
        return output;
    }

    /*
     *  process client request
     */
    private String processRequest(HttpServletRequest req, HttpServletResponse resp, ServletContext context){

        // The literal "SUCCES" is the success token every method here returns and compares
        // against, so any new code must use the same spelling.
        String output="SUCCES";
        // A new bean is built on each call. When setOutput is called more than once, the last call
        // decides the message shown; for example, an empty agent reply replaces the reply text
        // with the connection message.
        AgentCredentialsResultBean credBean = new AgentCredentialsResultBean();

        try {


            credBean.setValue("SCREEN",screen);
            credBean.setValue("STATE",state);

            System.out.println("CredentialsJSP::processRequest()" );


            // A missing SCREEN or STATE parameter leaves its field null, so equals throws and the
            // catch below reports FAIL. An unknown screen or state falls through with SUCCES and
            // no form data in the bean.
            if (screen.equals("SCREEN_AGNT_CREDENTIALS")){


                // user request the screen
                if (state.equals("STATE_INIT")) {


                    output = getActualData(req, credBean);

                }else if (state.equals("STATE_RES"))  {

                    output = getDataFromRequest(req, credBean);

                    // hasChanged returns an empty string only when at least one value changed and
                    // both password pairs agree. Otherwise it returns the message to show, and
                    // nothing is saved.
                    if ( output.equals("SUCCES") ) {


                        String out="";

                        // Check if configuration data has been changed
                        out=hasChanged(req);


                        if ( out.equals("") ) {

                            //  Save the configuration data
                            output = setAgentCfgData(req, credBean);

                            // store current data in session once saved, so a failed save can be retried
                            if ( output.equals("SUCCES") )
                                storeOldDataSession(req, credBean);

                            // Only login, agent password and port changes trigger a restart. A
                            // server password change alone is sent to the agent without one.
                            if ( output.equals("SUCCES") && (modLogin || modAgentPassword || modWebPort) ){

                                // if everything  OK restart Tomcat
                                System.out.println("CredentialsJSP::processRequest() restarting Tomcat");
                                restartTomcat();
                            }

                        }else {
                            credBean.setOutput(out);
                        }

                    }

                }
            }

        }catch(Exception e){
            output="FAIL";
            credBean.setOutput("Unable to process your request");
            e.printStackTrace(System.out);
        }


        // store result setting bean
        req.setAttribute(AgentCredentialsConstants.RESULT_BEAN_KEY, credBean);

        return output;
    }


    /*
     *   Restart Tomcat
     */
    private String restartTomcat(){

        String output="SUCCES";

        // WrapperManager.restart() asks the service wrapper to restart the JVM that hosts the web
        // server.
        try {

            // Restart the service
            WrapperManager.restart();

        }catch (Exception e){
            output="FAIL";
            e.printStackTrace(System.out);
        }
        return output;
    }


    /*
     *   Update Agent configuration file
     */
    private String setAgentCfgData(HttpServletRequest req, AgentCredentialsResultBean credBean){

        String output="SUCCES";
        String res="";


        try {

            // check and change port for Tomcat Web .
            if ( modWebPort ) {
                // The port is checked before anything else. A busy port returns FAIL before the
                // login, the password or the agent are touched, so a rejected submit writes
                // nothing.
                if ( isPortAvailable( webPort )) {
                    ConfigTomcat.setAttribute("server", "Connector", "port", webPort);
                }else {
                    credBean.setOutput("Port already in use, please select another port");
                    return  "FAIL";

                }
            }

            // change login parameter for Apila Agent Web
            if ( modLogin ){
                // The login and the password are attributes of the user element in tomcat-users,
                // just as the port is the Connector port in server.
                ConfigTomcat.setAttribute("tomcat-users", "user", "username", login);
            }

            // change password for Apila Agent Web
            if ( modAgentPassword ){
                // The password is written as an MD5 hex digest of its UTF-8 bytes, which replaces
                // the agentPassword field. The agent message still uses the plain value kept in
                // the bean under FrmPassword.
                agentPassword = RealmBase.Digest(agentPassword, "MD5", "UTF8");
                ConfigTomcat.setAttribute("tomcat-users", "user", "password", agentPassword);
            }

            // request Apila Agent to change server password
            if ( modAgentPassword || modServerPassword){

                // send server new passwword to agent

                SocketDispatcher socketD = SocketDispatcher.getInstance();
                boolean sendOk;

                // With no dispatcher available, nothing is sent and the method still returns
                // SUCCES.
                if (socketD != null){

                    // prepare message to Agent with new parameters
                    PropertyDB msgUpdate = createMsgUpdate ( credBean, req);

                    sendOk = socketD.sendCmd(msgUpdate.toString());

                    // A failed send is retried once with a newly fetched dispatcher. If that
                    // dispatcher is null, the first failure stands.
                    if (!sendOk) {
                        socketD = SocketDispatcher.getInstance();

                        if (socketD != null)
                            sendOk = socketD.sendCmd(msgUpdate.toString());
                    }

                    if (!sendOk){
                        output = "FAIL";
                        credBean.setOutput("Unable to send the message");
                    } else {
                        // When the agent's reply is not empty, its text becomes the message shown
                        // on the page.
                        res=socketD.receiveData();
                        credBean.setOutput(res);
                        // no answer: the connection to the agent broke
                        if (res.equals("")) {
                            output = "FAIL";
                            credBean.setOutput("Unable to connect to the agent");
                        }
                    }
                }
            }

        }catch(Exception e){
            output="FAIL";
            credBean.setOutput("Unable to restart tomcat");
            e.printStackTrace(System.out);
        }

        return output;
    }


    ////////////// Method aux primitivas ///////////////////////////


    /*
     *  Create Agent Update Message
     */
    private PropertyDB createMsgUpdate ( AgentCredentialsResultBean credBean, HttpServletRequest req){

        
        // Only the passwords whose flags are set are added, plus Restart=false. For example, a new
        // server password alone gives ServerPassword and Restart, with no Password key. The values
        // come from the bean, so they are the plain form text, not the digest.
        PropertyDB newCfgData = new PropertyDB("UpdateAgent");

        if (modAgentPassword)
            newCfgData.setString(null, "Password", credBean.getValue("FrmPassword"));

        if (modServerPassword)
            newCfgData.setString(null, "ServerPassword", credBean.getValue("FrmSvrPassword"));

        newCfgData.setBoolean(null, "Restart", false);

        return newCfgData;
    }


    /*
     *  is Port available in localhost
     */
    private boolean isPortAvailable(String wPort){
        // Binding a ServerSocket and closing it at once tests the port. An unused "8080" gives
        // true, and so does "0", which binds any free port. A bound port, a non-numeric string
        // such as "abc", or a number outside 0-65535 throws and gives false.
        try {

            int port = Integer.parseInt(wPort);
            ServerSocket server = new ServerSocket(port);

            server.close();

            return true;

        } catch (Exception e){
            e.printStackTrace(System.out);
            return false;
        }
    }


    /*
     * Check if web settings data has been modified
     */
    private String hasChanged(HttpServletRequest req){

        String out="";

        // getSession(false) returns null when no session exists. Synchronizing on null then
        // throws, and the catch returns the generic message.
        try {

            // get old values from session
            HttpSession session = req.getSession(false);

            // synchronize the session to prevent different threads
            // accessing the same user session data simultaneously
            synchronized (session) {

                // These values come from the baseline written by storeOldDataSession. A key never
                // stored reads as null, which can make the comparisons below throw and end in the
                // generic message.
                old_login = (String)session.getAttribute(AgentCredentialsConstants.FORM_LOGIN);
                old_AgentPassword = (String)session.getAttribute(AgentCredentialsConstants.FORM_AGENT_PASSWORD);
                old_webPort = (String)session.getAttribute(AgentCredentialsConstants.FORM_WEB_PORT);
                old_ServerPassword = (String)session.getAttribute(AgentCredentialsConstants.FORM_SERVER_PASSWORD);


            }

            // A password made only of asterisks is the unchanged mask, so its confirm field is not
            // checked. For example, "****" with an empty confirm passes, while "abc" with "abd"
            // returns the mismatch message.
            if ( !isPasswMask(agentPassword) && !agentPassword.equals(confAgentPassword) )
                return  "Agent Password and confirm password must be equal";
            else if (!isPasswMask(serverPassword) && !serverPassword.equals(confServerPassword))
                return  "Server Password and confirm password must be equal";


            // check if data in settings file is equal than data in the screen
            if(!login.equals("")   && !old_login.equals(login) )
                modLogin= true;

            // A password counts as changed only when it differs from the baseline, so resubmitting
            // the stored password sets no flag.
            if(!isPasswMask(agentPassword) && agentPassword.equals(confAgentPassword) && !old_AgentPassword.equals(agentPassword))
                modAgentPassword= true;

            // An empty port, like an empty login above, counts as no change rather than as a value
            // to write.
            if(!webPort.equals("")  && !old_webPort.equals(webPort) )
                modWebPort= true;

            if(!isPasswMask(serverPassword) && serverPassword.equals(confServerPassword) && !old_ServerPassword.equals(serverPassword))
                modServerPassword= true;

            // When no flag is set, this text is shown and the save is skipped.
            if(!modLogin && !modAgentPassword && !modWebPort && !modServerPassword)
                out= "No changes have been made. Update not required";



        }catch(Exception e){
            out = "Unable to process your request";
            e.printStackTrace(System.out);
        }

        return out;

    }


    /*
     *  Get Form data that comes in the request
     */
    private String getDataFromRequest(HttpServletRequest req, AgentCredentialsResultBean credBean){

        String output="SUCCES";

        try{
            // The raw parameters go into the fields, which hasChanged and setAgentCfgData read,
            // and into the bean, which puts them back on the page.
            login= req.getParameter(AgentCredentialsConstants.FORM_LOGIN);
            agentPassword = req.getParameter(AgentCredentialsConstants.FORM_AGENT_PASSWORD);
            confAgentPassword= req.getParameter(AgentCredentialsConstants.FORM_CONF_AGENT_PASSWORD);
            webPort= req.getParameter(AgentCredentialsConstants.FORM_WEB_PORT);
            serverPassword= req.getParameter(AgentCredentialsConstants.FORM_SERVER_PASSWORD);
            confServerPassword = req.getParameter(AgentCredentialsConstants.FORM_CONF_SERVER_PASSWORD);

            credBean.setValue(AgentCredentialsConstants.FORM_LOGIN,login);
            credBean.setValue(AgentCredentialsConstants.FORM_AGENT_PASSWORD,agentPassword);
            credBean.setValue(AgentCredentialsConstants.FORM_CONF_AGENT_PASSWORD,confAgentPassword);
            credBean.setValue(AgentCredentialsConstants.FORM_WEB_PORT,webPort);
            credBean.setValue(AgentCredentialsConstants.FORM_SERVER_PASSWORD,serverPassword);
            credBean.setValue(AgentCredentialsConstants.FORM_CONF_SERVER_PASSWORD,confServerPassword);
            // Masks are built from the submitted text, so "abc" gives "***". A missing password
            // parameter is null here, so its length call throws and the method returns FAIL.
            credBean.setValue(AgentCredentialsConstants.FORM_MASK_AGENT_PASSWORD,createPasswMask(agentPassword));
            credBean.setValue(AgentCredentialsConstants.FORM_MASK_SERV_PASSWORD,createPasswMask(serverPassword));


        }catch(Exception e){
            output="FAIL";
            e.printStackTrace(System.out);
        }


        return output;

    }


    /*
     *  Get actual configuration values (agent config file and agent) for show in the form
     */
    private String getActualData(HttpServletRequest req, AgentCredentialsResultBean credBean){

        String out="SUCCES";

        try{

            // extract data from Tomcat configutaion files

            old_login=ConfigTomcat.getAttribute("tomcat-users", "user", "username");
            old_webPort=ConfigTomcat.getAttribute("server", "Connector", "port");

            // The login and port from the Tomcat files become both the baseline and the values
            // shown in the form.
            credBean.setValue(AgentCredentialsConstants.FORM_LOGIN, old_login);
            credBean.setValue(AgentCredentialsConstants.FORM_WEB_PORT,old_webPort);


            // The agent is asked for its settings with an AgentCfgData message, retried once with
            // a new dispatcher as in setAgentCfgData.
            SocketDispatcher socketD = SocketDispatcher.getInstance();
            if (socketD != null){

                boolean sendOk;

                // send request of actual Agent Config Settings
                sendOk = socketD.sendCmd(new PropertyDB("AgentCfgData").toString());

                if (!sendOk) {
                    socketD = SocketDispatcher.getInstance();
                    if (socketD != null)
                        sendOk = socketD.sendCmd(new PropertyDB("AgentCfgData").toString());
                }
                if (!sendOk) {
                    out = "FAIL";
                    credBean.setOutput("Unable to send the message");
                } else {
                    String res=socketD.receiveData();

                    EasyProperties agentCfgData = new EasyProperties();
                    agentCfgData.setData(res);

                    // Keys missing from the agent's reply fall back to fixed default strings.
                    old_AgentPassword=agentCfgData.getStringValue("Password", "123456");
                    old_ServerPassword=agentCfgData.getStringValue("ServerPassword", "123546");

                    credBean.setValue(AgentCredentialsConstants.FORM_AGENT_PASSWORD, old_AgentPassword);
                    credBean.setValue(AgentCredentialsConstants.FORM_SERVER_PASSWORD,old_ServerPassword);
                    credBean.setValue(AgentCredentialsConstants.FORM_MASK_AGENT_PASSWORD,createPasswMask(old_AgentPassword));
                    credBean.setValue(AgentCredentialsConstants.FORM_MASK_SERV_PASSWORD,createPasswMask(old_ServerPassword));

                }
            } else {
                out = "FAIL";
                credBean.setOutput("Unable to connect to the agent");
            }
            // This runs whether the agent answered or not, so the session baseline matches what
            // the form now shows. The first submit depends on that baseline in hasChanged.
            storeOldDataSession(req, credBean);

        }catch(Exception e){
            out="FAIL";
            credBean.setOutput("Unable to locate Web Settings file");
            e.printStackTrace(System.out);
        }

        return out;
    }


    /*
     * Store actual Form values in session
     */
    private void storeOldDataSession(HttpServletRequest req,AgentCredentialsResultBean credBean){

        // get actual values from request
        HttpSession session = req.getSession(false);


        // synchronize the session to prevent different threads
        // accessing the same user session data simultaneously
        synchronized (session) {

            // getSession(false) must return a session here, or the synchronized block throws to
            // the caller's catch. Login and port are always stored, but a password is stored only
            // when it is not an asterisk mask, so a masked field never replaces the real baseline.
            session.setAttribute(AgentCredentialsConstants.FORM_LOGIN, credBean.getValue(AgentCredentialsConstants.FORM_LOGIN));

            //Check page security
            if(!isPasswMask(credBean.getValue(AgentCredentialsConstants.FORM_AGENT_PASSWORD)))
                session.setAttribute(AgentCredentialsConstants.FORM_AGENT_PASSWORD, credBean.getValue(AgentCredentialsConstants.FORM_AGENT_PASSWORD));

            session.setAttribute(AgentCredentialsConstants.FORM_WEB_PORT, credBean.getValue(AgentCredentialsConstants.FORM_WEB_PORT));

            //Check page security
            if(!isPasswMask(credBean.getValue(AgentCredentialsConstants.FORM_SERVER_PASSWORD)))
                session.setAttribute(AgentCredentialsConstants.FORM_SERVER_PASSWORD, credBean.getValue(AgentCredentialsConstants.FORM_SERVER_PASSWORD));

        }
    }



    /*
     *   Check if a password is only ******
     */
    private boolean isPasswMask(String password){

        // Returns true only for a non-empty string of nothing but '*': "" gives false, "***" gives
        // true and "*a*" gives false. A null argument throws.
        int l= password.length();
        int i;

        if( l==0)
            return false;

        for ( i=0; i<l; i++){
            if( password.charAt(i) != '*')
                return false;
        }
        return true;

    }


    /*
     *  Create a password mask with length of original password
     */
    private String createPasswMask(String passw){

        // Returns one '*' for each input character, so "secret" gives "******" and "" gives "". A
        // null argument throws.
        int l= passw.length();
        String mask ="";

        for (int i=0; i<l; i++){
            mask = mask +"*";

        }
        return mask;

    }
}

/*
 * Tests the agent web front end end to end: the socket handshake with a running agent, the
 * servlet's screen, logout and Ajax-poll handling, the web.xml wiring and the text format of
 * PropertyDB. The servlet is driven through call(), which leaves its response in resp, while
 * stopAgent, startAgent, write and read from the shared support class change the agent process and
 * the files it reads. Tests that stop the agent or rewrite a config file put them back in a
 * finally block, because the other tests expect a connected, authenticated dispatcher.
 */
package com.hp.nis.agent.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.nis.agent.AgentTestSupport;
import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;
import com.hp.nis.agent.web.listeners.SessionCounter;
import com.hp.nis.agent.web.screen.error.ErrorResultBean;
import com.hp.nis.agent.web.screen.identity.AgentIdentityResultBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class AgentServletTest extends AgentTestSupport {

    @Test
    public void handshakeGivesAnAuthenticatedDispatcher() {
        SocketDispatcher socketD = SocketDispatcher.getInstance();
        assertNotNull(socketD);
        assertTrue(socketD.isConnected() && socketD.isAuth());
        // Each sendCmd must be followed by one receiveData, since the agent answers each request
        // with exactly one reply.
        assertTrue(socketD.sendCmd(new PropertyDB("AgentCfgData").toString()));
        EasyProperties data = new EasyProperties();
        data.setData(socketD.receiveData());
        assertEquals("127.0.0.1", data.getStringValue("ServerIP"));
        // A second getInstance must return the same connected object rather than open a new
        // connection.
        assertTrue(SocketDispatcher.getInstance() == socketD);
    }

    @Test
    public void refusedLoginGivesNoDispatcher() throws Exception {
        stopAgent();
        // The agent refuses any login whose Login and Password differ from its own LoginPassword
        // settings, so these values make it reply LoginFailed.
        write("bad.cfg", "Login=TornadoBoot\nLoginPassword=other\n");
        startAgent("bad.cfg");
        try {
            assertNull(SocketDispatcher.getInstance());
            MockHttpServletRequest req = call("GET", new MockHttpSession(),
                "SCREEN", "SCREEN_AGNT_IDENTITY", "STATE", "STATE_INIT");
            assertEquals("Unable to connect to the agent",
                ((AgentIdentityResultBean) req.getAttribute("output")).getOutput());
        } finally {
            // Restarting with agent.cfg is needed because later tests expect the normal login to
            // succeed.
            stopAgent();
            startAgent("agent.cfg");
        }
    }

    /** A peer on the ConfigPort that refuses the login, or answers it with other credentials. */
    @Test
    public void peerThatRefusesOrFailsTheLoginGivesNoDispatcher() throws Exception {
        String startup = read("Startup.cfg");
        // Port 0 lets the system pick a free loopback port, which is then written into Startup.cfg
        // as the ConfigPort the dispatcher connects to.
        final ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        write("Startup.cfg", "ConfigPort=" + peer.getLocalPort() + "\n");
        try {
            // Two cases: an explicit LoginFailed, and a Login reply that names credentials other
            // than the ones the web side sent.
            for (final String reply : new String[] { "LoginFailed {\n}\n", "Login {\n Login=other\n Password=other\n}\n" }) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            Socket s = peer.accept();
                            DataInputStream in = new DataInputStream(s.getInputStream());
                            DataOutputStream out = new DataOutputStream(s.getOutputStream());
                            // Reads the four-byte HOLA greeting that comes before the UTF login
                            // text.
                            in.readFully(new byte[4]);
                            in.readUTF();
                            out.writeUTF(reply);
                            // A State is sent even after a bad reply, so a null dispatcher has to
                            // come from checking the login reply and not from a read that never
                            // ends.
                            out.writeUTF("State {\n State=Running\n}\n");
                            // Keeps draining requests until the socket closes, which ends the
                            // thread through the ignored IOException.
                            while (true) {
                                in.readUTF();
                            }
                        } catch (IOException e) {
                        }
                    }
                };
                // Daemon, so a thread still blocked in accept or read cannot keep the JVM running
                // after the test.
                t.setDaemon(true);
                t.start();
                resetDispatcher();
                // The reply text is the assertion message, so a failure shows which case broke.
                assertNull(reply, SocketDispatcher.getInstance());
            }
        } finally {
            peer.close();
            // Startup.cfg is restored before the final reset, so the next getInstance connects to
            // the real agent port again.
            write("Startup.cfg", startup);
            resetDispatcher();
        }
    }

    @Test
    public void loginScreenShowsTheMainPageInANewSession() throws Exception {
        MockHttpServletRequest req = call("GET", null, "SCREEN", "SCREEN_LOGIN");
        assertEquals("/index.jsp", resp.getForwardedUrl());
        assertNotNull(req.getSession(false));
    }

    @Test
    public void screenWithoutSessionShowsTheErrorPage() throws Exception {
        MockHttpServletRequest req = call("GET", null, "SCREEN", "SCREEN_AGNT_IDENTITY", "STATE", "STATE_INIT");
        assertEquals("/Error.jsp", resp.getForwardedUrl());
        ErrorResultBean eBean = (ErrorResultBean) req.getAttribute("output");
        assertEquals("Invalid session, please login again", eBean.getErrorMsg());
        assertFalse(eBean.isHomeBton());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest req = call("GET", session, "SCREEN", "SCREEN_LOGOUT");
        assertTrue(session.isInvalid());
        ErrorResultBean eBean = (ErrorResultBean) req.getAttribute("output");
        assertEquals("You logged out successfully", eBean.getErrorMsg());
        assertTrue(eBean.isHomeBton());
        assertEquals("/Error.jsp", resp.getForwardedUrl());
    }

    @Test
    public void ajaxPollReportsTheChangedName() throws Exception {
        // The agent reports keys changed since the previous ChkAgentDta and then clears its list,
        // so this first poll drops changes left by earlier tests.
        call("GET", null, "AjaxReq", "1"); // forget earlier changes
        SocketDispatcher socketD = SocketDispatcher.getInstance();
        PropertyDB update = new PropertyDB("UpdateAgent");
        update.setString(null, "Name", "Renamed");
        socketD.sendCmd(update.toString());
        // Consumes the "Agent settings updated" answer so the next request is not paired with it.
        socketD.receiveData();
        call("GET", null, "AjaxReq", "1");
        assertEquals("text/xml", resp.getContentType());
        assertEquals("<?xml version=\"1.0\"?><body><Name>Renamed</Name></body>", resp.getContentAsString());
        call("GET", null, "AjaxReq", "1");
        // The change list was emptied by the previous poll, so only an empty body remains.
        assertEquals("<?xml version=\"1.0\"?><body></body>", resp.getContentAsString());
    }

    @Test
    public void ajaxPollWithoutAgentReportsTheLoggedState() throws Exception {
        stopAgent();
        try {
            // Written after stopping, because the agent's shutdown hook overwrites this file with
            // the state Stopped.
            write("log/AgentStatus.log", "lastknownerror=Server unreachable\n");
            call("GET", null, "AjaxReq", "1");
            assertEquals("<?xml version=\"1.0\"?><body><State>Server unreachable</State></body>",
                resp.getContentAsString());
        } finally {
            startAgent("agent.cfg");
        }
    }

    @Test
    public void webXmlMapsTheServletAndCountsSessions() throws Exception {
        String webXml = new String(java.nio.file.Files.readAllBytes(new java.io.File(
            System.getProperty("project.basedir"), "src/main/webapp/WEB-INF/web.xml").toPath()), "UTF-8");
        assertTrue(webXml.contains("<listener-class>" + SessionCounter.class.getName() + "</listener-class>"));
        assertTrue(webXml.contains("<servlet-class>" + AgentServlet.class.getName() + "</servlet-class>"));
        assertTrue(webXml.contains("<url-pattern>/Public</url-pattern>"));
        SessionCounter counter = new SessionCounter();
        // The session count is static and shared with other tests, so only the difference is
        // checked: two creates and one destroy give before + 1, even though the same event is
        // passed each time.
        int before = SessionCounter.getActiveSessions();
        HttpSessionEvent event = new HttpSessionEvent(new MockHttpSession());
        counter.sessionCreated(event);
        counter.sessionCreated(event);
        counter.sessionDestroyed(event);
        assertEquals(before + 1, SessionCounter.getActiveSessions());
    }

    @Test
    public void propertyDBReadsTheLoginTextAndRefusesOtherText() throws Exception {
        // The leading spaces before the keys must be tolerated by the parser.
        PropertyDB db = new PropertyDB(new StringReader("Login {\n  ServerID=tornado\n Version=10\n}\n"));
        assertEquals("Login", db.getDBName());
        assertEquals("tornado", db.getString(null, "ServerID"));
        assertEquals(10, db.getLong(null, "Version", 0));
        // ConnectionID is absent, so the default 7 comes back, as null does for the absent
        // Password.
        assertEquals(7, db.getLong(null, "ConnectionID", 7));
        assertNull(db.getString(null, "Password"));
        // Serialising, parsing and serialising again must give the same text.
        assertEquals(db.toString(), new PropertyDB(new StringReader(db.toString())).toString());
        try {
            new PropertyDB(new StringReader(""));
            // Thrown outside the IOException catch, so the test fails if the empty input is parsed
            // without error.
            throw new AssertionError("no IOException");
        } catch (java.io.IOException expected) {
        }
    }
}

package com.hp.nis.agent.web.screen.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.nis.agent.AgentTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;

public class AgentCredentialsTest extends AgentTestSupport {

    private static final String SERVER_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<Server port=\"-1\" shutdown=\"SHUTDOWN\">\n  <Service name=\"Catalina\">\n"
        + "    <Connector port=\"8009\" protocol=\"AJP/1.3\" redirectPort=\"8443\"/>\n"
        + "    <Connector port=\"8181\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\"/>\n"
        + "    <Engine name=\"Catalina\" defaultHost=\"localhost\"/>\n  </Service>\n</Server>\n";
    private static final String USERS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tomcat-users>\n"
        + "  <role rolename=\"agent\"/>\n  <user username=\"operator\" password=\"0123\" roles=\"agent\"/>\n"
        + "</tomcat-users>\n";
    private static int restarts;

    /** WrapperManager.restart() would end this JVM: it is counted and refused instead. */
    @BeforeClass
    public static void refuseRestarts() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                if (p.getClass().getName().endsWith(".WrapperPermission") && p.getName().equals("restart")) {
                    restarts++;
                    throw new SecurityException("no restart in tests");
                }
            }
        });
    }

    @AfterClass
    public static void allowRestarts() {
        System.setSecurityManager(null);
    }

    @Before
    public void layOutConf() throws Exception {
        write("apachetomcat/conf/server.xml", SERVER_XML);
        write("apachetomcat/conf/tomcat-users.xml", USERS_XML);
        restarts = 0;
    }

    private static AgentCredentialsResultBean view(MockHttpSession session) throws Exception {
        return (AgentCredentialsResultBean) call("POST", session,
            "SCREEN", "SCREEN_AGNT_CREDENTIALS", "STATE", "STATE_INIT").getAttribute("output");
    }

    private static String save(MockHttpSession session, String login, String port, String pw, String confPw,
            String serverPw, String confServerPw) throws Exception {
        return ((AgentCredentialsResultBean) call("POST", session, "SCREEN", "SCREEN_AGNT_CREDENTIALS",
            "STATE", "STATE_RES", "FrmLogin", login, "FrmWebPort", port, "FrmPassword", pw,
            "FrmConfirmPassword", confPw, "FrmSvrPassword", serverPw, "FrmSvrConfirmPassword", confServerPw)
            .getAttribute("output")).getOutput();
    }

    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void viewShowsLoginPortAndMasks() throws Exception {
        AgentCredentialsResultBean bean = view(new MockHttpSession());
        assertEquals("/AgentCredentials.jsp", resp.getForwardedUrl());
        assertEquals("operator", bean.getValue("FrmLogin"));
        assertEquals("8181", bean.getValue("FrmWebPort"));
        assertEquals("*****", bean.getValue("FrmMaskAPassw"));
        assertEquals("******", bean.getValue("FrmMaskSPassw"));
    }

    @Test
    public void checksConfirmationsPortAndChange() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        assertEquals("Agent Password and confirm password must be equal",
            save(session, "operator", "8181", "new1", "new2", "******", "******"));
        assertEquals("Server Password and confirm password must be equal",
            save(session, "operator", "8181", "*****", "*****", "new1", "new2"));
        assertEquals("No changes have been made. Update not required",
            save(session, "operator", "8181", "*****", "*****", "******", "******"));
        ServerSocket taken = new ServerSocket(0);
        String port = "" + taken.getLocalPort();
        try {
            assertEquals("Port already in use, please select another port",
                save(session, "operator", port, "*****", "*****", "******", "******"));
        } finally {
            taken.close();
        }
        assertEquals(SERVER_XML, read("apachetomcat/conf/server.xml"));
        assertEquals(0, restarts);
        // the refused port was not taken as saved: the same form saves it now that it is free
        assertEquals("", save(session, "operator", port, "*****", "*****", "******", "******"));
        assertEquals(1, restarts);
    }

    @Test
    public void serverPasswordGoesToTheAgentWithoutRestart() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals("Agent settings updated: ServerPassword",
                save(session, "operator", "8181", "*****", "*****", "secret1", "secret1"));
        } finally {
            System.setOut(stdout);
        }
        assertFalse(log.toString(), log.toString().contains("secret1"));
        assertEquals("*******", view(new MockHttpSession()).getValue("FrmMaskSPassw"));
        assertEquals(0, restarts);
    }

    @Test
    public void loginPasswordAndPortRewriteTheConfAndRestartTomcat() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        String port = freePort();
        assertEquals("Agent settings updated: Password",
            save(session, "keeper", port, "pass2", "pass2", "******", "******"));
        assertTrue(xml(SERVER_XML.replace("8181", port)).isEqualNode(xml(read("apachetomcat/conf/server.xml"))));
        // MD5 of "pass2"
        assertTrue(xml(USERS_XML.replace("operator", "keeper").replace("0123", "c1572d05424d0ecb2a65ec6a82aeacbf"))
            .isEqualNode(xml(read("apachetomcat/conf/tomcat-users.xml"))));
        assertEquals(1, restarts);
        assertEquals("pass2", new com.hp.nis.agent.model.util.EasyProperties("agent.cfg").getStringValue("Password"));
    }
}

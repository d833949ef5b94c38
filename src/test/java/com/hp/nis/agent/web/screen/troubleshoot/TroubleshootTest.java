package com.hp.nis.agent.web.screen.troubleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.nis.agent.AgentTestSupport;
import com.hp.nis.agent.web.screen.dialog.DialogRequestHandler;
import com.hp.nis.agent.web.screen.dialog.DialogResultBean;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class TroubleshootTest extends AgentTestSupport {

    private static final String AGENT_DIR = "apachetomcat/webapps/ROOT/agent/";

    private static TroubleResultBean action(MockHttpSession session, String action) throws Exception {
        return (TroubleResultBean) call("POST", session, "SCREEN", "SCREEN_TROUBLESHOOTING", "STATE", "STATE_RES",
            "Action", action).getAttribute("output");
    }

    private static Set<String> entries(String zip) throws Exception {
        Set<String> names = new TreeSet<String>();
        ZipFile z = new ZipFile(new File(HOME, AGENT_DIR + zip));
        for (ZipEntry e : java.util.Collections.list(z.entries())) {
            names.add(e.getName());
        }
        z.close();
        return names;
    }

    private static void writeLogs() throws Exception {
        for (File f : new File(HOME, "log").listFiles()) {
            f.delete();
        }
        write("log/agent.log", "a");
        write("log/agent.2.log", "b");
        write("log/notes.txt", "c");
        write("server1/logs/server.log", "d");
    }

    @Test
    public void pageShowsWithoutMessage() throws Exception {
        MockHttpServletRequest req = call("GET", new MockHttpSession(), "SCREEN", "SCREEN_TROUBLESHOOTING",
            "STATE", "STATE_INIT");
        assertEquals("/Troubleshoot.jsp", resp.getForwardedUrl());
        assertEquals("", ((TroubleResultBean) req.getAttribute("output")).getOutput());
    }

    @Test
    public void getLogsZipsTheLogAndServerFolders() throws Exception {
        writeLogs();
        write("server1/agent.log", "e");
        assertEquals("", action(new MockHttpSession(), "GetLogs").getOutput());
        assertEquals("[agent.2.log, agent.log, log/agent.log, server.log]", entries("AgentLogs.zip").toString());
        for (File f : new File(HOME, "log").listFiles()) {
            f.delete();
        }
        new File(HOME, "server1/logs/server.log").delete();
        new File(HOME, "server1/agent.log").delete();
        assertEquals("No logs were found", action(new MockHttpSession(), "GetLogs").getOutput());
    }

    @Test
    public void browseThenDownloadBundlesTheTickedZips() throws Exception {
        writeLogs();
        MockHttpSession session = new MockHttpSession();
        Vector<String> names = action(session, "BrowseLogs").getFileNames();
        assertEquals("[server1, " + HOME.getName() + "]", new TreeSet<String>(names).toString());
        assertEquals("[agent.2.log, agent.log]", entries(HOME.getName() + ".zip").toString());
        assertEquals("[server.log]", entries("server1.zip").toString());
        call("POST", session, "SCREEN", "SCREEN_TROUBLESHOOTING", "STATE", "STATE_RES", "Action", "DownloadLogs",
            "FrmChkBox" + names.indexOf("server1"), "on");
        assertEquals("[server1.zip]", entries("AgentLogs.zip").toString());
    }

    @Test
    public void restartAgentWithoutServiceListSendsNothing() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/Public");
        req.setSession(new MockHttpSession());
        req.addParameter("SCREEN", "SCREEN_TROUBLESHOOTING");
        req.addParameter("STATE", "STATE_RES");
        req.addParameter("Action", "RestartAgent");
        long start = System.currentTimeMillis();
        assertEquals("SUCCES", new TroubleRequestHandler().doRequest(req, new MockHttpServletResponse(), null));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals("Agent was  successfully",
            ((TroubleResultBean) req.getAttribute(TroubleConstants.RESULT_BEAN_KEY)).getOutput());
    }

    private static DialogResultBean pingDialog() throws Exception {
        MockHttpSession session = new MockHttpSession();
        call("GET", session, "SCREEN", "SCREEN_DIALOG", "STATE", "STATE_INIT", "Action", "PingPCMServer");
        assertEquals("Public?SCREEN=SCREEN_DIALOG&STATE=STATE_RES", resp.getRedirectedUrl());
        DialogResultBean dBean;
        int polls = 0;
        do {
            Thread.sleep(500);
            dBean = (DialogResultBean) call("GET", session, "SCREEN", "SCREEN_DIALOG", "STATE", "STATE_RES")
                .getAttribute("output");
        } while (dBean.isProcessRunning() && ++polls < 40);
        assertEquals("/DialogWindow.jsp", resp.getForwardedUrl());
        return dBean;
    }

    @Test
    public void pingDialogShowsTheRepliesOfTheServerAddress() throws Exception {
        String res = pingDialog().getRes();
        assertTrue(res, res.startsWith("PING 127.0.0.1 "));
        assertEquals(res, 5, res.split("bytes from 127.0.0.1").length);
    }

    @Test
    public void pingAfterAnUnwatchedPingRunsAnew() throws Exception {
        MockHttpSession session = new MockHttpSession();
        Thread[] pings = new Thread[2];
        for (int i = 0; i < 2; i++) {
            call("GET", session, "SCREEN", "SCREEN_DIALOG", "STATE", "STATE_INIT", "Action", "PingPCMServer");
            pings[i] = (Thread) session.getAttribute("ping");
            pings[i].join(20000);
        }
        assertTrue(pings[0] != pings[1]);
        assertTrue(((DialogRequestHandler.Ping) pings[1]).getOutput().contains("icmp_seq=4"));
    }

    @Test
    public void pingDialogWithoutServerAddressOrAgent() throws Exception {
        stopAgent();
        write("noip.cfg", "Login=TornadoBoot\nLoginPassword=PASSWORD_PLACEHOLDER\n");
        startAgent("noip.cfg");
        try {
            assertEquals("Server address unknown, unable to execute a ping", pingDialog().getRes());
            stopAgent();
            DialogResultBean dBean = (DialogResultBean) call("GET", new MockHttpSession(), "SCREEN", "SCREEN_DIALOG",
                "STATE", "STATE_INIT", "Action", "PingPCMServer").getAttribute("output");
            assertEquals("/DialogWindow.jsp", resp.getForwardedUrl());
            assertEquals("Unable to connect to the agent", dBean.getOutput());
        } finally {
            stopAgent();
            startAgent("agent.cfg");
        }
    }

    @Test
    public void pingServerRefusesBadAddressesAndWritesEachLineOnce() throws Exception {
        TroubleRequestHandler handler = new TroubleRequestHandler();
        MockServletContext ctx = new MockServletContext();
        assertEquals("Server address unknown, unable to execute a ping!!",
            handler.pingServer(null, null, new MockHttpServletResponse(), "", ctx));
        assertEquals("Server address invalid, unable to execute a ping!!",
            handler.pingServer(null, null, new MockHttpServletResponse(), "-f", ctx));
        assertEquals("Server address invalid, unable to execute a ping!!",
            handler.pingServer(null, null, new MockHttpServletResponse(), "/tmp", ctx));
        MockHttpServletResponse out = new MockHttpServletResponse();
        String result = handler.pingServer(null, null, out, "127.0.0.1", ctx);
        assertTrue(result, result.contains("icmp_seq=4"));
        assertEquals(result, out.getContentAsString());
    }
}

package com.hp.nis.agent.web.screen.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.nis.agent.AgentTestSupport;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class AgentConnectionTest extends AgentTestSupport {

    private static AgentConnectionResultBean view(MockHttpSession session) throws Exception {
        return (AgentConnectionResultBean) call("POST", session,
            "SCREEN", "SCREEN_AGNT_CONNECTION", "STATE", "STATE_INIT").getAttribute("output");
    }

    /** Submits the form; the agent initiates the connection when init is true. */
    private static String save(MockHttpSession session, String address, String port, String encryption,
            boolean init) throws Exception {
        String[] params = { "SCREEN", "SCREEN_AGNT_CONNECTION", "STATE", "STATE_RES", "FrmSvrAddress", address,
            "FrmPort", port, "FrmEncryption", encryption, "FrmInitConnection", "on" };
        return ((AgentConnectionResultBean) call("POST", session, java.util.Arrays.copyOf(params, init ? 12 : 10))
            .getAttribute("output")).getOutput();
    }

    @Test
    public void viewShowsTheServerSettings() throws Exception {
        AgentConnectionResultBean bean = view(new MockHttpSession());
        assertEquals("/AgentConnection.jsp", resp.getForwardedUrl());
        assertEquals("127.0.0.1", bean.getValue("FrmSvrAddress"));
        assertEquals("2925", bean.getValue("FrmSvrPort"));
        assertEquals("0", bean.getValue("FrmEncryption"));
        assertFalse(bean.isAgentInitConn());
    }

    @Test
    public void addressIsCheckedWhenTheAgentInitiates() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        String[][] cases = {
            { "10.1.1", "IP Address field did not match a regular address pattern" },
            { "10.01.1.1", "Octets should not start with zero" },
            { "10.1.1.256", "IP Address out of range" },
            { "0.0.0.0", "IP address is not valid" },
            { "255.255.255.255", "Broadcast IP address is not allowed" },
            { "127.0.0.5", "Loopback block IP addresses are not allowed" },
            { "224.0.0.1", "Multicast IP addresses are not allowed" },
            { "240.0.0.1", "Reserved addresses are not allowed" },
            { "223.255.255.7", "Reserved addresses are not allowed" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], save(session, c[0], "2925", "0", true));
        }
    }

    @Test
    public void changedAddressIsSavedUncheckedAndRunsTheScript() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        File log = new File(HOME, "log/ServerIPchanged.log");
        log.delete();
        assertEquals("Agent settings updated: ServerIP", save(session, "127.0.0.5", "2926", "0", false));
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(read("log/ServerIPchanged.log").contains("old=127.0.0.1 new=127.0.0.5"));
        assertEquals("127.0.0.5", view(new MockHttpSession()).getValue("FrmSvrAddress"));
        save(session, "127.0.0.1", "2926", "0", false);
    }

    @Test
    public void failedSaveIsReportedAndCanBeRetried() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        File sbin = new File(HOME, "sbin");
        File off = new File(HOME, "sbin.off");
        assertTrue(sbin.renameTo(off));
        try {
            stopAgent();
            try {
                assertEquals("Unable to connect to the agent", save(session, "127.0.0.9", "2926", "0", false));
            } finally {
                startAgent("agent.cfg");
            }
            assertEquals("Unable to locate the sbin folder, IDM scritps were not executed",
                save(session, "127.0.0.9", "2926", "0", false));
            assertEquals("127.0.0.9", view(new MockHttpSession()).getValue("FrmSvrAddress"));
            save(session, "127.0.0.1", "2926", "0", false);
        } finally {
            off.renameTo(sbin);
        }
    }

    @Test
    public void agentPortInUseIsRefused() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        ServerSocket taken = new ServerSocket(0);
        try {
            assertEquals("Port already in use, please select another port",
                save(session, "127.0.0.1", "" + taken.getLocalPort(), "0", false));
        } finally {
            taken.close();
        }
    }

    @Test
    public void unchangedSaveIsNotSent() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        assertEquals("No changes have been made. Update not required", save(session, "127.0.0.1", "2926", "0", false));
    }

    @Test
    public void saveSendsOnlyChangedKeysAndRestart() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        String port = freePort();
        assertEquals("Agent settings updated: EncryptionType, Port; restart requested",
            save(session, "127.0.0.1", port, "1", false));
        AgentConnectionResultBean bean = view(new MockHttpSession());
        assertEquals(port, bean.getValue("FrmPort"));
        assertEquals("1", bean.getValue("FrmEncryption"));
        save(session, "127.0.0.1", "2926", "0", false);
    }
}

package com.hp.nis.agent.web.screen.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.nis.agent.AgentTestSupport;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class AgentIdentityTest extends AgentTestSupport {

    private static AgentIdentityResultBean screen(MockHttpSession session, String... params) throws Exception {
        return (AgentIdentityResultBean) call("POST", session, params).getAttribute("output");
    }

    private static AgentIdentityResultBean view(MockHttpSession session) throws Exception {
        return screen(session, "SCREEN", "SCREEN_AGNT_IDENTITY", "STATE", "STATE_INIT");
    }

    private static AgentIdentityResultBean save(MockHttpSession session, String name, String desc) throws Exception {
        return screen(session, "SCREEN", "SCREEN_AGNT_IDENTITY", "STATE", "STATE_RES", "FrmAgentName", name,
            "FrmDescription", desc, "FrmIpAddress", "127.0.0.1", "FrmTimeZone", "UTC", "appVersion", "1.0");
    }

    private static void writeStatus() throws Exception {
        write("log/AgentStatus.log", "lastknownerror=Connected\ndescription=line one\\nline two\n");
        write("log/WrapperStatus.log", "RUNNING\nsecond line\n");
    }

    @Test
    public void viewShowsTheAgentSettingsAndTheLoggedStatus() throws Exception {
        writeStatus();
        AgentIdentityResultBean bean = view(new MockHttpSession());
        assertEquals("/AgentIdentity.jsp", resp.getForwardedUrl());
        assertEquals("", bean.getOutput());
        assertEquals("127.0.0.1", bean.getValue("FrmIpAddress"));
        assertEquals("UTC", bean.getValue("FrmTimeZone"));
        assertEquals("1.0", bean.getValue("appVersion"));
        assertEquals("Connected", bean.getValue("agentState"));
        assertEquals("line one<br>line two", bean.getValue("agentStateDesc"));
        assertEquals("RUNNING", bean.getValue("agentServiceStatus"));
    }

    @Test
    public void saveSendsChangesToTheAgentOnce() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        assertEquals("Agent settings updated: Description, Name",
            save(session, "R&D \"lab\"", "Second floor").getOutput());
        AgentIdentityResultBean bean = view(new MockHttpSession());
        assertEquals("R&D \"lab\"", bean.getValue("FrmAgentName"));
        assertEquals("Second floor", bean.getValue("FrmDescription"));
        assertEquals("No changes have been made. Update not required",
            save(session, "R&D \"lab\"", "Second floor").getOutput());
    }

    @Test
    public void saveToAGoneAgentFailsAndCanBeRetried() throws Exception {
        MockHttpSession session = new MockHttpSession();
        view(session);
        // the dispatcher keeps its socket to the agent that is gone
        agent.destroy();
        agent.waitFor();
        try {
            assertEquals("Unable to connect to the agent", save(session, "Retried", "Second try").getOutput());
        } finally {
            startAgent("agent.cfg");
        }
        assertEquals("Agent settings updated: Description, Name", save(session, "Retried", "Second try").getOutput());
    }

    @Test
    public void agentDownStillShowsTheLoggedStatus() throws Exception {
        stopAgent();
        try {
            writeStatus();
            AgentIdentityResultBean bean = view(new MockHttpSession());
            assertEquals("Unable to connect to the agent", bean.getOutput());
            assertEquals("Connected", bean.getValue("agentState"));
            assertEquals("RUNNING", bean.getValue("agentServiceStatus"));
        } finally {
            startAgent("agent.cfg");
        }
    }

    @Test
    public void escapeInputWritesCompleteEntities() {
        assertEquals("R&amp;D &lt;a&gt; &quot;b&quot;c", new AgentIdentityRequestHandler().escapeInput("R&D <a> \"b\"c"));
    }

    @Test
    public void formatDescriptionTurnsEscapedBreaksIntoHtml() {
        assertEquals("a<br>b<br>", AgentIdentityRequestHandler.formatDescription("a\\nb\\n"));
        assertEquals("a\nb", AgentIdentityRequestHandler.formatDescription("a\nb"));
        assertNull(AgentIdentityRequestHandler.formatDescription(null));
    }
}

package com.hp.nis.agent;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.web.servlet.AgentServlet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs each test class in a fresh agent folder (the surefire working directory), with the
 * agent stand-in of stubs/ running in it, and drives AgentServlet as Tomcat would.
 */
public abstract class AgentTestSupport {
    protected static final File HOME = new File(System.getProperty("user.dir"));
    private static final File BASE = new File(System.getProperty("project.basedir"));
    protected static Process agent;
    protected static MockHttpServletResponse resp;

    @BeforeClass
    public static void layOutAndStart() throws Exception {
        for (String dir : new String[] { "log", "sbin", "server1", "apachetomcat" }) {
            deleteTree(new File(HOME, dir));
        }
        new File(HOME, "apachetomcat/webapps/ROOT/agent").mkdirs();
        new File(HOME, "apachetomcat/conf").mkdirs();
        new File(HOME, "log").mkdirs();
        new File(HOME, "sbin").mkdirs();
        copy("src/main/agent/apachetomcat/conf/server.xml", "apachetomcat/conf/server.xml");
        copy("src/main/agent/apachetomcat/conf/tomcat-users.xml", "apachetomcat/conf/tomcat-users.xml");
        copy("stubs/PCMServerIPchanged.sh", "sbin/PCMServerIPchanged.sh");
        copy("stubs/agent.cfg", "agent.cfg");
        write("Startup.cfg", "ConfigPort=" + freePort() + "\n");
        startAgent("agent.cfg");
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.destroy();
        agent.waitFor();
        resetDispatcher();
    }

    /** Starts the stand-in with the given settings file and waits until it listens. */
    protected static void startAgent(String cfg) throws Exception {
        File status = new File(HOME, "log/WrapperStatus.log");
        status.delete();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        agent = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "AgentStandIn", cfg)
            .directory(HOME).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(HOME, "standin.out"))).start();
        for (int i = 0; i < 200 && !(status.exists() && read("log/WrapperStatus.log").startsWith("RUNNING")); i++) {
            Thread.sleep(50);
        }
        resetDispatcher();
    }

    /** A dispatcher left from an earlier stand-in would answer its first request with nothing. */
    protected static void resetDispatcher() throws Exception {
        Field f = SocketDispatcher.class.getDeclaredField("socketDispatcher");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Sends a request with the given name/value pairs to a new AgentServlet; resp holds the answer. */
    protected static MockHttpServletRequest call(String method, MockHttpSession session, String... params)
            throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest(method, "/Public");
        req.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            req.addParameter(params[i], params[i + 1]);
        }
        resp = new MockHttpServletResponse();
        AgentServlet servlet = new AgentServlet();
        servlet.init(new MockServletConfig(new MockServletContext()));
        servlet.service(req, resp);
        return req;
    }

    /** A port that nothing listens on just now. */
    protected static String freePort() throws IOException {
        ServerSocket free = new ServerSocket(0);
        free.close();
        return "" + free.getLocalPort();
    }

    protected static void copy(String from, String to) throws IOException {
        Files.copy(new File(BASE, from).toPath(), new File(HOME, to).toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    protected static void write(String file, String text) throws IOException {
        File f = new File(HOME, file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    protected static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(HOME, file).toPath()), "UTF-8");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}

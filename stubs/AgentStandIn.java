/*
 * STAND-IN for the network agent, which is not part of this code base. It is no real agent:
 * it lets the web pages run. It listens on 127.0.0.1 at Startup.cfg's ConfigPort and speaks
 * the agent protocol (HOLA, Login, state, Configuration_Mode, then one answer per request),
 * keeps its settings in the file named by its argument (agent.cfg by default; stubs/agent.cfg
 * is the one shipped) and writes it back on UpdateAgent, and writes log/AgentStatus.log and
 * log/WrapperStatus.log from its state. Run it in the agent folder:
 *     java -cp target/classes:target/test-classes AgentStandIn agent.cfg
 */
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.TreeSet;
import java.util.Vector;

public class AgentStandIn {

	private static EasyProperties settings;
	private static String settingsFile;
	// keys whose value changed since the last ChkAgentDta
	private static Vector<String> changed = new Vector<String>();
	private static int connections = 0;

	public static void main(String[] args) throws IOException {
		settingsFile = args.length > 0 ? args[0] : "agent.cfg";
		settings = new EasyProperties(settingsFile);
		int port = new EasyProperties("Startup.cfg").getIntValue("ConfigPort", 2923);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));

		writeStatus("RUNNING", settings.getStringValue("State", "Running"), port);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() { writeStatus("STOPPED", "Stopped", 0); }
		});
		System.out.println("AgentStandIn::listening on 127.0.0.1:" + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread() {
				public void run() { serve(socket); }
			}.start();
		}
	}

	private static void serve(Socket socket) {
		try {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			byte[] hola = new byte[4];
			dis.readFully(hola);
			PropertyDB login = new PropertyDB(new StringReader(dis.readUTF()));
			if (!"HOLA".equals(new String(hola, "US-ASCII")) || !login.getDBName().equals("Login")
					|| !settings.getStringValue("Login", "").equals(login.getString(null, "Login"))
					|| !settings.getStringValue("LoginPassword", "").equals(login.getString(null, "Password"))) {
				System.out.println("AgentStandIn::serve login refused");
				dos.writeUTF(new PropertyDB("LoginFailed").toString());
				socket.close();
				return;
			}
			dos.writeUTF(loginReply().toString());
			// The web side accepts us with Login again, then gets our state
			if (!new PropertyDB(new StringReader(dis.readUTF())).getDBName().equals("Login")) {
				socket.close();
				return;
			}
			PropertyDB state = new PropertyDB("State");
			state.setString(null, "State", settings.getStringValue("State", "Running"));
			dos.writeUTF(state.toString());
			dis.readUTF(); // Configuration_Mode
			while (true) {
				dos.writeUTF(answer(new PropertyDB(new StringReader(dis.readUTF()))));
			}
		} catch (IOException e) {
			System.out.println("AgentStandIn::serve connection closed: " + e);
		}
	}

	private static synchronized PropertyDB loginReply() {
		PropertyDB reply = new PropertyDB("Login");
		reply.setString(null, "InstallID", settings.getStringValue("InstallID", ""));
		reply.setString(null, "ConnectionID", "" + (++connections));
		reply.setString(null, "AgentType", "Agent");
		reply.setString(null, "AgentSubType", "LINUX");
		reply.setString(null, "AgentName", settings.getStringValue("Name", ""));
		reply.setString(null, "Login", settings.getStringValue("Login", ""));
		reply.setString(null, "Password", settings.getStringValue("LoginPassword", ""));
		return reply;
	}

	private static synchronized String answer(PropertyDB req) throws IOException {
		String name = req.getDBName();
		System.out.println("AgentStandIn::answer " + name);
		if (name.equals("AgentCfgData") || name.equals("ServerCfgData")) {
			return settings.toString();
		}
		if (name.equals("ChkAgentDta")) {
			EasyProperties data = new EasyProperties();
			for (String key : changed) {
				data.setStringValue(key, settings.getStringValue(key));
			}
			changed.clear();
			return data.toString();
		}
		if (name.equals("UpdateAgent")) {
			// Stores each given key that the settings hold; Restart is a flag, not a setting
			String updated = "";
			for (Object k : new TreeSet<Object>(Collections.list(settings.keys()))) {
				String key = (String) k;
				String value = req.getString(null, key);
				if (value != null) {
					if (!value.equals(settings.getStringValue(key)) && !changed.contains(key)) {
						changed.add(key);
					}
					settings.setStringValue(key, value);
					updated = updated + (updated.equals("") ? "" : ", ") + key;
				}
			}
			settings.store(settingsFile);
			return "Agent settings updated: " + updated
					+ ("true".equals(req.getString(null, "Restart")) ? "; restart requested" : "");
		}
		return "Unknown request " + name;
	}

	private static void writeStatus(String service, String state, int port) {
		try {
			new File("log").mkdirs();
			EasyProperties status = new EasyProperties();
			status.setStringValue("lastknownerror", state);
			status.setStringValue("description", port == 0 ? "Agent stand-in stopped"
					: "Agent stand-in on 127.0.0.1:" + port + "\\nSettings: " + settingsFile);
			status.store("log" + File.separator + "AgentStatus.log");
			FileWriter fw = new FileWriter("log" + File.separator + "WrapperStatus.log");
			fw.write(service + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

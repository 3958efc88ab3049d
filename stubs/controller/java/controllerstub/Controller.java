// Stand-in controller for running and testing the app on this machine: listens on a loopback
// port and speaks HLMessage frames as HLCommunicationServer expects them (challenge 14/15,
// login 27/28 or 13, version 8120/8121, session 20000/20001, ping 16/17, the panel app's update
// check 8390/8394/8400), records every frame it receives and sends what a test or a script tells
// it to.
// Usage: Controller [--port N] [--password X] [--version N] [--refuse] [--back] [--script FILE]
//        [--wake PORT]
// A script line is "sleep MS" or "ID ARG...": an ARG that is an integer is put as an int, any
// other as a string. The script is sent after each login. --refuse refuses local logins, --back
// turns on the app's back button (20001), --wake sends a wake-up frame (20500) to
// 127.0.0.1:PORT until one is delivered.
package controllerstub;

import com.solbetor.communication.HLMessage;
import com.solbetor.system.HLEncoder;
import com.solbetor.system.HLMsgDefs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Controller implements Closeable {
	private final ServerSocket m_server;
	private final String m_sPassword;
	private final SecureRandom m_random = new SecureRandom();
	private final AtomicInteger m_iSessions = new AtomicInteger();
	private final List<HLMessage> m_received = new ArrayList<>();
	private final Set<HLMessage> m_taken = Collections.newSetFromMap(new IdentityHashMap<>());
	private volatile int m_iVersion = 6, m_iAppVersion;
	private volatile boolean m_bRefuseLocalLogin, m_bBackButton, m_bLog;
	private volatile List<String> m_script = Collections.emptyList();
	private Socket m_client;

	public Controller(String password) throws IOException {
		this(password, 0);
	}

	public Controller(String password, int port) throws IOException {
		m_sPassword = password;
		m_server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
		start(this::acceptLoop);
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public void setVersion(int version) {
		m_iVersion = version;
	}

	// The version of the panel app package this controller holds; 0 (the default) holds none.
	public void setAppVersion(int version) {
		m_iAppVersion = version;
	}

	public void setRefuseLocalLogin(boolean refuse) {
		m_bRefuseLocalLogin = refuse;
	}

	public void setBackButton(boolean enable) {
		m_bBackButton = enable;
	}

	public void setScript(List<String> lines) {
		m_script = lines;
	}

	// Sends a message to the connected app; false when no app is connected.
	public boolean send(HLMessage msg) {
		Socket client;
		synchronized (this) {
			client = m_client;
		}
		return client != null && write(client, msg);
	}

	// Every frame received so far, in order.
	public List<HLMessage> received() {
		synchronized (m_received) {
			return new ArrayList<>(m_received);
		}
	}

	// The first frame with this id that no earlier call returned, waiting up to timeoutMs for it.
	public HLMessage waitFor(int id, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (m_received) {
			while (true) {
				for (HLMessage msg : m_received) {
					if (msg.getMessageID() == id && m_taken.add(msg))
						return msg;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				try {
					m_received.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		m_server.close();
		synchronized (this) {
			if (m_client != null)
				m_client.close();
		}
	}

	// Sends one wake-up frame (20500) to host:port: the 16-byte address the app connects to, an
	// int, then the code (the app logs in with it as the password), the action verb and a text.
	public static boolean wake(String host, int port, byte[] address, String code, String verb, String text) {
		HLMessage msg = new HLMessage((short) 0, HLMsgDefs.HLM_TSCLIENT_BEACON_CONNECT, 1000);
		msg.putByteArray(address);
		msg.putInt(0);
		msg.putString(code);
		msg.putString(verb);
		msg.putString(text);
		try (Socket s = new Socket(host, port)) {
			s.getOutputStream().write(msg.asByteArray(), 0, msg.getLength());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// 127.0.0.1:port as the native stand-in's ConnectToAddress reads it: the IPv4 address, then
	// the port big-endian, then 10 unused bytes.
	public static byte[] address(int port) {
		return new byte[] { 127, 0, 0, 1, (byte) (port >> 8), (byte) port, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "Controller");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!m_server.isClosed()) {
			try {
				Socket client = m_server.accept();
				synchronized (this) {
					if (m_client != null)
						m_client.close();
					m_client = client;
				}
				start(() -> serve(client));
			} catch (IOException e) {
			}
		}
	}

	private static boolean write(Socket client, HLMessage msg) {
		try {
			synchronized (client) {
				client.getOutputStream().write(msg.asByteArray(), 0, msg.getLength());
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void serve(Socket client) {
		String challenge = null;
		boolean loggedIn = false;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()))) {
			byte[] header = new byte[HLMessage.HEADER_SIZE];
			while (true) {
				in.readFully(header);
				int len = HLMessage.extractDataSize(header);
				if (len < 0 || len > 1000000)
					break;
				byte[] data = Arrays.copyOf(header, HLMessage.HEADER_SIZE + len);
				in.readFully(data, HLMessage.HEADER_SIZE, len);
				HLMessage msg = new HLMessage(data, data.length);
				if (m_bLog)
					System.out.println("received " + msg.getMessageID() + " (" + len + " bytes)");
				synchronized (m_received) {
					m_received.add(new HLMessage(data.clone(), data.length));
					m_received.notifyAll();
				}
				short sender = msg.getSenderID();
				HLMessage reply = null;
				switch (msg.getMessageID()) {
				case HLMsgDefs.HLM_CHALLENGESTRINGQ:
					challenge = Long.toHexString(m_random.nextLong());
					reply = new HLMessage(sender, HLMsgDefs.HLM_CHALLENGESTRINGA);
					reply.putString(challenge);
					break;
				case HLMsgDefs.HLM_CLIENTLOGINQ:
					loggedIn = login(msg, challenge);
					challenge = null;
					reply = new HLMessage(sender, loggedIn ? HLMsgDefs.HLM_CLIENTLOGINA : HLMsgDefs.HLM_CLIENTLOGINREJECTED);
					break;
				case HLMsgDefs.HLM_PING_SERVERQ:
					reply = new HLMessage(sender, HLMsgDefs.HLM_PING_SERVERA);
					break;
				case HLMsgDefs.HLM_SYSCONFIG_GETVERSIONQ:
					reply = new HLMessage(sender, loggedIn ? HLMsgDefs.HLM_SYSCONFIG_GETVERSIONA : HLMsgDefs.HLM_CLIENTLOGINREJECTED);
					if (loggedIn) {
						reply.putString(m_iVersion + ".0.0.0");
						reply.putInt(0);
						reply.putInt(m_iVersion);
						reply.putInt(0);
						reply.putInt(0);
						reply.putInt(0);
					}
					break;
				case HLMsgDefs.HLM_SYSCONFIG_GET_TP7_VERSIONQ:
				case HLMsgDefs.HLM_SYSCONFIG_GET_TP4_VERSIONQ:
				case HLMsgDefs.HLM_SYSCONFIG_GET_TP12_VERSIONQ:
					// the app's update check: the held package's version, or none
					reply = new HLMessage(sender, m_iAppVersion > 0 ? (short) (msg.getMessageID() + 1) : HLMsgDefs.HLM_BAD_PARAMETERS);
					if (m_iAppVersion > 0)
						reply.putInt(m_iAppVersion);
					break;
				case HLMsgDefs.HLM_TSCLIENT_CREATE_SESSIONQ:
					reply = new HLMessage(sender, loggedIn ? HLMsgDefs.HLM_TSCLIENT_CREATE_SESSIONA : HLMsgDefs.HLM_CLIENTLOGINREJECTED);
					if (loggedIn) {
						int sessionId = msg.getInt();
						reply.putInt(sessionId != 0 ? sessionId : m_iSessions.incrementAndGet());
						reply.putInt(m_bBackButton ? 1 : 0);
						write(client, reply);
						reply = null;
						List<String> script = m_script;
						start(() -> runScript(client, script));
					}
					break;
				}
				if (reply != null)
					write(client, reply);
			}
		} catch (Exception e) {
			// the app closed the connection or sent a frame that does not parse
		}
		try {
			client.close();
		} catch (IOException e) {
		}
	}

	private boolean login(HLMessage msg, String challenge) {
		msg.getInt();
		msg.getInt();
		msg.getString();
		if (msg.getInt() != 16)
			return false;
		byte[] response = new byte[16];
		msg.getByteArray(response, 16);
		if (challenge == null)
			return !m_bRefuseLocalLogin && Arrays.equals(response, new byte[16]);
		return Arrays.equals(response, new HLEncoder(m_sPassword).getEncryptedPassword(challenge));
	}

	private static void runScript(Socket client, List<String> script) {
		try {
			for (String line : script) {
				String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#"))
					continue;
				if (words[0].equals("sleep")) {
					Thread.sleep(Long.parseLong(words[1]));
					continue;
				}
				HLMessage msg = new HLMessage((short) 0, Short.parseShort(words[0]), 64 + 4 * line.length());
				for (int i = 1; i < words.length; i++) {
					try {
						msg.putInt(Integer.parseInt(words[i]));
					} catch (NumberFormatException e) {
						msg.putString(words[i]);
					}
				}
				if (!write(client, msg))
					return;
			}
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		String password = "";
		int port = 0, wakePort = 0;
		List<String> script = Collections.emptyList();
		int version = 6;
		boolean refuse = false, back = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--password": password = args[++i]; break;
			case "--version": version = Integer.parseInt(args[++i]); break;
			case "--refuse": refuse = true; break;
			case "--back": back = true; break;
			case "--script": script = Files.readAllLines(Paths.get(args[++i])); break;
			case "--wake": wakePort = Integer.parseInt(args[++i]); break;
			default: throw new IllegalArgumentException("unknown argument " + args[i]);
			}
		}
		Controller controller = new Controller(password, port);
		controller.setVersion(version);
		controller.setRefuseLocalLogin(refuse);
		controller.setBackButton(back);
		controller.setScript(script);
		controller.m_bLog = true;
		System.out.println("port " + controller.getPort());
		while (wakePort != 0 && !wake("127.0.0.1", wakePort, address(controller.getPort()), password, "wake", ""))
			Thread.sleep(1000);
		Thread.currentThread().join();
	}
}

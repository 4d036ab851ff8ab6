/*
 * Stand-in for the app's outside world, which can't be had here: the cloud server (HTTPS form
 * posts, answered from the device table stubs/devices.txt and from what the app has sent since
 * the start), the relay switching port (16-byte XTEA messages over TCP) and a device in set-up
 * mode (records the Wi-Fi name and password it is sent). The addresses are the app's settings
 * cloud.url, email.url, relay.host/relay.port and device.url; the HTTPS key is standin.keystore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	static final String RELAY_ON = "12", RELAY_OFF = "13";

	/** One device of the table, with what the app has set on it since the start. */
	public static class Device {
		public String type, battery;
		public String[] states = new String[4], values = new String[2], names = new String[4];
		public String[] probes = { "1", "0", "0", "0" };
		public String[] modes = { "0", "0" };
		public String keepStatus = "0", reconnect = "0", emailNotif = "1";
		public String[] limits = { "30", "15", "0", "-15" }, limitSwitches = { "0", "0", "0", "0" };
		public String frequency = "60", unit = "2";
		List<String[]> history = new ArrayList<String[]>();
		List<String[]> graph = new ArrayList<String[]>();
	}

	public static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public static String email;
	public static final Map<String, String> lastWifi = new HashMap<String, String>();
	/** While set, the relay port takes requests and never answers. */
	public static volatile boolean relaySilent;
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		load();
		URI cloud = URI.create(System.getProperty("cloud.url"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", cloud.getPort()), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext(cloud.getPath(), StandIn::cloud);
		https.start();
		HttpServer device = HttpServer.create(
				new InetSocketAddress("localhost", URI.create(System.getProperty("device.url")).getPort()), 0);
		device.createContext("/", StandIn::device);
		device.start();
		ServerSocket relay = new ServerSocket(Integer.getInteger("relay.port"), 5,
				java.net.InetAddress.getByName(System.getProperty("relay.host")));
		Thread relayThread = new Thread(() -> {
			while (true) {
				try (Socket s = relay.accept()) {
					relay(s);
				} catch (IOException e) {
					System.err.println("stand-in relay: " + e);
				}
			}
		});
		relayThread.setDaemon(true);
		relayThread.start();
		started = true;
	}

	/** Reads stubs/devices.txt again, dropping all that the app has sent. */
	public static synchronized void load() throws IOException {
		devices.clear();
		email = null;
		relaySilent = false;
		lastWifi.clear();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.devices")))) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("D")) {
				Device d = new Device();
				d.type = f[2];
				d.states = new String[] { f[3], f[6], f[8], f[9] };
				d.values = new String[] { f[4], f[7] };
				d.battery = f[5];
				devices.put(f[1], d);
			} else if (f[0].equals("H")) {
				devices.get(f[1]).history.add(new String[] { f[2], f[3], f[4], f[5] });
			} else if (f[0].equals("G")) {
				devices.get(f[1]).graph.add(new String[] { f[2], f[3], f[4] });
			}
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A JSON object of the given keys and values; a value is a string, a list or raw JSON. */
	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(value(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	private static String value(Object v) {
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v)
				sb.append(sb.length() == 1 ? "" : ",").append(value(o));
			return sb.append(']').toString();
		}
		return v instanceof StringBuilder ? v.toString() : quote(v);
	}

	private static String quote(Object s) {
		return s == null ? "null" : "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void cloud(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		String reply;
		synchronized (StandIn.class) {
			reply = command(f.get("cmd"), f);
		}
		int status = reply.startsWith("!") ? Integer.parseInt(reply.substring(1, 4)) : 200;
		answer(ex, status, status == 200 ? reply : reply.substring(4));
	}

	/** The reply's body; "!NNN" before it gives a status other than 200. */
	static String command(String cmd, Map<String, String> f) {
		String serial = f.get("serial_number"), old = f.get("serial_number_old");
		String key = cmd.startsWith("update") && old != null ? old : serial;
		Device d = key == null ? null : devices.get(key.toUpperCase());
		switch (cmd) {
		case "emailNotification":
			if (!f.get("email").matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))
				return "!406" + json("msg", "The server refuses the address " + f.get("email"));
			email = f.get("email");
			return json("msg", "sent");
		case "checkEmail":
			return json("Email", email == null ? "noEmail" : email);
		case "emailDeleteReset":
			if (email == null || !email.equals(f.get("email")))
				return "!404" + json("msg", "Unknown address");
			email = null;
			return json("msg", "sent");
		case "updatedevice":
			List<StringBuilder> status = new ArrayList<StringBuilder>();
			for (String s : serial.split(" ")) {
				Device dev = devices.get(s.toUpperCase());
				for (int p = 0; dev != null && p < 4; p++) {
					if (dev.states[p] != null && !dev.states[p].isEmpty())
						status.add(new StringBuilder(json("SerialNumber", s, "Battery", dev.battery, "Value",
								p < 2 ? dev.values[p] : "0", "Status", dev.states[p], "TypeID", dev.type, "Number",
								String.valueOf(p + 1))));
				}
			}
			return json("status", status);
		}
		if (d == null)
			return "!404" + json("msg", "Unknown device " + serial);
		switch (cmd) {
		case "join":
			return json("TypeID", d.type, "Name", d.states[0], "Value", d.values[0], "Battery", d.battery);
		case "update":
		case "updateInputs":
			if (old != null && !old.equalsIgnoreCase(serial)) {
				devices.remove(old.toUpperCase());
				devices.put(serial.toUpperCase(), d);
			}
			String[] keys = { "name", "name2", "name3", "name4" };
			String[] switches = { null, "secondProbe", "switch3", "switch4" };
			for (int p = 0; p < 4; p++) {
				if (f.get(keys[p]) != null)
					d.names[p] = f.get(keys[p]);
				if (switches[p] != null && f.get(switches[p]) != null)
					d.probes[p] = f.get(switches[p]);
			}
			return json("Status2", d.states[1], "Value2", d.values[1], "Status3", d.states[2], "Status4", d.states[3]);
		case "delete":
			return json("msg", "deleted");
		case "getdata":
		case "getdataInputs":
			List<StringBuilder> rows = new ArrayList<StringBuilder>();
			for (String[] h : d.history)
				rows.add(new StringBuilder(json("DateTime", h[0], "Name", h[1], "Number", h[2], "Value", h[3])));
			return json("history", rows, "battery", d.battery);
		case "getdataGraph":
			return graph(d, f.get("interval"), "1".equals(f.get("secondProbe")));
		case "getReleValues":
			return json("Status", relayCode(d.states[0]), "Status2", relayCode(d.states[1]), "ModeSwitch", d.modes[0],
					"ModeSwitch2", d.modes[1], "KeepStatus", d.keepStatus, "ReconnectNotification", d.reconnect);
		case "setRele":
			d.probes[1] = f.get("secondProbe");
			d.modes = new String[] { f.get("switch1"), f.get("switch2") };
			d.keepStatus = f.get("switch3");
			d.reconnect = f.get("switch4");
			return json("msg", "saved");
		case "getDeviceValues":
			return json("LimitHI", d.limits[0], "LimitLO", d.limits[1], "LimitHI2", d.limits[2], "LimitLO2",
					d.limits[3], "SwitchHI", d.limitSwitches[0], "SwitchLO", d.limitSwitches[1], "SwitchHI2",
					d.limitSwitches[2], "SwitchLO2", d.limitSwitches[3], "Frequency", d.frequency);
		case "setDevice":
			d.limits = new String[] { f.get("HILimitValue"), f.get("LOLimitValue"), f.get("HI2LimitValue"),
					f.get("LO2LimitValue") };
			d.limitSwitches = new String[] { f.get("switch1"), f.get("switch2"), f.get("switch3"), f.get("switch4") };
			d.frequency = f.get("frequency");
			d.unit = f.get("valueUnit");
			d.probes[1] = f.get("secondProbe");
			return json("msg", "saved");
		case "updateEmailNotif":
			d.emailNotif = f.get("emailNotifications");
			return json("msg", "saved");
		default:
			return "!400" + json("msg", "Unknown command " + cmd);
		}
	}

	private static String relayCode(String state) {
		return "ON".equals(state) ? RELAY_ON : RELAY_OFF;
	}

	/**
	 * interval 0 gives the last 20 points of a probe, 1 those of the last week and 2 those of the
	 * last month before its newest point.
	 */
	private static String graph(Device d, String interval, boolean second) {
		List<Object> reply = new ArrayList<Object>();
		for (String probe : second ? new String[] { "1", "2" } : new String[] { "1" }) {
			List<String[]> points = new ArrayList<String[]>();
			for (String[] g : d.graph)
				if (g[0].equals(probe))
					points.add(g);
			List<String> times = new ArrayList<String>(), values = new ArrayList<String>();
			long days = "1".equals(interval) ? 7 : 31;
			for (int i = 0; i < points.size(); i++) {
				boolean keep = "0".equals(interval) || interval == null ? i >= points.size() - 20
						: millis(points.get(points.size() - 1)[1]) - millis(points.get(i)[1]) <= days * 86400000L;
				if (keep) {
					times.add(points.get(i)[1]);
					values.add(points.get(i)[2]);
				}
			}
			String suffix = probe.equals("1") ? "" : "2";
			reply.add("DateTimeServer" + suffix);
			reply.add(times);
			reply.add("Value" + probe + "Server");
			reply.add(values);
		}
		return json(reply.toArray());
	}

	private static long millis(String dateTime) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void device(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		synchronized (StandIn.class) {
			lastWifi.clear();
			lastWifi.putAll(f);
		}
		answer(ex, 200, "OK");
	}

	/** Applies the requested states (bytes 9 and 11) to the relay whose address is bytes 1-6. */
	private static void relay(Socket s) throws IOException {
		s.setSoTimeout(5000);
		byte[] request = new byte[16];
		new DataInputStream(s.getInputStream()).readFully(request);
		if (relaySilent) {
			s.setSoTimeout(0);
			s.getInputStream().read();
			return;
		}
		byte[] m = xtea(request, false);
		StringBuilder serial = new StringBuilder();
		for (int i = 1; i <= 6; i++)
			serial.append(String.format("%02X", m[i]));
		byte[] response = new byte[16];
		synchronized (StandIn.class) {
			Device d = devices.get(serial.toString());
			if (d == null || !"4".equals(d.type)) {
				response[8] = 6;
			} else {
				d.states[0] = m[9] == 12 ? "ON" : "OFF";
				d.states[1] = m[11] == 12 ? "ON" : "OFF";
				response[8] = 5;
				response[9] = Byte.parseByte(relayCode(d.states[0]));
				response[11] = Byte.parseByte(relayCode(d.states[1]));
			}
		}
		s.getOutputStream().write(xtea(response, true));
	}

	/** XTEA with a zero key over two big-endian 8-byte blocks, 32 rounds. */
	static byte[] xtea(byte[] in, boolean encrypt) {
		final int delta = 0x9e3779b9;
		byte[] out = new byte[16];
		for (int b = 0; b < 16; b += 8) {
			int v0 = word(in, b), v1 = word(in, b + 4);
			int sum = encrypt ? 0 : delta * 32;
			for (int r = 0; r < 32; r++) {
				if (encrypt) {
					v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ sum;
					sum += delta;
					v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ sum;
				} else {
					v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ sum;
					sum -= delta;
					v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ sum;
				}
			}
			for (int i = 0; i < 4; i++) {
				out[b + i] = (byte) (v0 >>> (24 - 8 * i));
				out[b + 4 + i] = (byte) (v1 >>> (24 - 8 * i));
			}
		}
		return out;
	}

	private static int word(byte[] a, int i) {
		return (a[i] & 0xFF) << 24 | (a[i + 1] & 0xFF) << 16 | (a[i + 2] & 0xFF) << 8 | (a[i + 3] & 0xFF);
	}
}

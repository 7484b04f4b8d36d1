package de.evbelor.stub.device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the device's multicast part (not the real firmware): beacons (protocol 2, and
 * protocol 1 with --v1) at start, every 30 s and on each discover; JSON datagrams
 * getConfiguration/setConfiguration for its own serial number; control datagrams (LED test,
 * cold start, which installs an uploaded firmware in rescue mode). Group 239.192.168.27:1735,
 * joined on the interface that holds device.ip; unicast on device.ip:1735. All in network byte
 * order.
 */
class Multicast {
	static final int PORT = 1735;
	private final Device device;
	private InetAddress group;
	private MulticastSocket groupSocket, unicastSocket;

	Multicast(Device device) {
		this.device = device;
	}

	void start() throws Exception {
		InetAddress own = InetAddress.getByName(device.ip);
		NetworkInterface ni = NetworkInterface.getByInetAddress(own);
		group = InetAddress.getByName("239.192.168.27");
		// bound to the group address, so that several stand-ins in one namespace all get it
		groupSocket = new MulticastSocket(new InetSocketAddress(group, PORT));
		groupSocket.joinGroup(new InetSocketAddress(group, PORT), ni);
		unicastSocket = new MulticastSocket(new InetSocketAddress(own, PORT));
		unicastSocket.setNetworkInterface(ni);
		receive(groupSocket);
		receive(unicastSocket);
		Thread t = new Thread("beacons") {
			public void run() {
				while (true) {
					beacon();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void receive(final MulticastSocket socket) {
		Thread t = new Thread("multicast " + socket.getLocalSocketAddress()) {
			public void run() {
				byte[] buf = new byte[2048];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
						handle(Arrays.copyOf(p.getData(), p.getLength()));
					} catch (Exception e) {
						device.log("multicast: " + e);
					}
				}
			}
		};
		t.start();
	}

	private void handle(byte[] d) throws Exception {
		if (d.length < 22 || d[1] != 2) return;
		ByteBuffer b = ByteBuffer.wrap(d);
		switch (b.getShort(2)) {
			case 1: // discover: answered after a short random delay, so that answers spread out
				new Thread() {
					public void run() {
						try {
							Thread.sleep(200 + new Random().nextInt(1800));
						} catch (InterruptedException e) {
						}
						beacon();
					}
				}.start();
				break;
			case 5: // control: version, type, action
				if (d.length >= 26) control(d[23], b.getShort(24));
				break;
			case 8: // JSON
				int end = 22;
				while (end < d.length && d[end] != 0) end++;
				json(JsonParser.parseString(new String(d, 22, end - 22, StandardCharsets.UTF_8)).getAsJsonObject());
				break;
		}
	}

	/** A protocol-2 beacon, and a protocol-1 beacon with --v1. */
	synchronized void beacon() {
		ByteBuffer body = ByteBuffer.allocate(144);
		body.putInt(0, device.serial);
		body.putShort(4, (short) 0); // system id
		body.putShort(6, (short) 0x1101); // address 1/1/1
		text(body, 8, 32, device.name);
		text(body, 40, 16, device.version);
		text(body, 56, 64, "stand-in");
		body.putInt(120, (int) (System.currentTimeMillis() / 1000));
		body.putShort(124, (short) device.sshPort);
		body.putShort(126, (short) device.httpPort);
		body.putShort(128, (short) device.bmxPort);
		body.putShort(130, (short) device.udpPort);
		body.putShort(132, (short) (0x200 | (device.rescue ? 0x100 : 0)));
		body.putInt(134, 1 << 20); // flash used
		body.putInt(138, 3 << 20); // flash free
		send(2, body.array());
		if (device.v1) {
			ByteBuffer v1 = ByteBuffer.allocate(12 + 32);
			v1.put(0, (byte) 3);
			v1.put(1, (byte) 1);
			v1.putShort(2, (short) 2);
			text(v1, 12, 32, device.name);
			sendRaw(v1.array());
		}
	}

	private static void text(ByteBuffer b, int offset, int length, String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		b.position(offset);
		b.put(t, 0, Math.min(t.length, length - 1));
	}

	/** Header (22 bytes, hType 2 = EP LAN, hIP = device.ip) plus body, at least 192 bytes. */
	private void send(int command, byte[] body) {
		try {
			ByteBuffer p = ByteBuffer.allocate(Math.max(192, 22 + body.length));
			p.put(0, (byte) 3);
			p.put(1, (byte) 2);
			p.putShort(2, (short) command);
			p.putShort(12, (short) 2);
			p.position(14);
			p.put(InetAddress.getByName(device.ip).getAddress());
			p.put(InetAddress.getByName(device.settings.get("ether_nm")).getAddress());
			p.position(22);
			p.put(body);
			sendRaw(p.array());
		} catch (Exception e) {
			device.log("multicast send: " + e);
		}
	}

	private void sendRaw(byte[] data) {
		try {
			unicastSocket.send(new DatagramPacket(data, data.length, group, PORT));
		} catch (Exception e) {
			device.log("multicast send: " + e);
		}
	}

	private void control(byte type, short action) throws Exception {
		if (type != 1) return; // SYSTEM
		if (action == 0) {
			device.log("LED test");
		} else if (action == 1) {
			device.log("cold start");
			File fw = new File(device.data, "tmp/firmware.bin");
			if (device.rescue && fw.exists()) {
				String version = null;
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fw), StandardCharsets.ISO_8859_1));
				for (String line; (line = in.readLine()) != null && line.length() > 0;)
					if (line.startsWith("version=\"")) version = line.substring(9, line.lastIndexOf('"'));
				in.close();
				if (version == null) {
					device.log("no firmware header in " + fw);
					return;
				}
				device.version = version;
				device.rescue = false;
				fw.delete();
				device.log("installed firmware " + version);
				beacon();
			}
		}
	}

	private void json(JsonObject req) throws Exception {
		if (!"request".equals(str(req, "type")) || req.get("sernr") == null || req.get("sernr").getAsInt() != device.serial) return;
		String command = str(req, "command");
		JsonObject answer = new JsonObject();
		answer.addProperty("command", command);
		answer.add("invoke_id", req.get("invoke_id"));
		answer.addProperty("sernr", device.serial);
		if ("getConfiguration".equals(command)) {
			JsonObject data = new JsonObject();
			device.settings.put("name", device.name);
			for (JsonElement name : req.getAsJsonArray("data"))
				if (device.settings.containsKey(name.getAsString()))
					data.addProperty(name.getAsString(), device.settings.get(name.getAsString()));
			answer.addProperty("type", "response");
			answer.add("data", data);
		} else if ("setConfiguration".equals(command)) {
			answer.addProperty("type", "message");
			JsonObject props = decrypt(str(req, "data"));
			int no;
			if (props == null) no = 2;
			else if (!device.sshString.equals(str(props, "sshString"))) no = 1;
			else if (!valid(props)) no = 3;
			else {
				for (String key : new String[] { "name", "use_dhcpc", "ether_ip", "ether_nm", "default_gw", "dns_server1", "dns_server2", "dns_server3" })
					device.settings.put(key, str(props, key));
				device.name = str(props, "name");
				no = 0;
				device.log("configuration saved: " + device.settings);
			}
			answer.addProperty("msg_no", no);
			answer.addProperty("msg", new String[] { "saved", "wrong SSH string", "wrong admin password", "invalid data" }[no]);
		} else {
			return;
		}
		send(8, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The settings, AES-encrypted with the MD5 of the admin password (hashed for newer firmware); null when that fails. */
	private JsonObject decrypt(String base64) {
		try {
			String[] parts = device.version.split("\\.|-pre");
			int[] v = new int[parts.length];
			for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i]);
			String s = Integer.toString(device.serial);
			boolean bt09 = ("BT0000000000".substring(0, 12 - s.length()) + s).startsWith("BT09");
			boolean newHash = bt09
					? v.length >= 3 && (v[0] > 1 || v[0] == 1 && v[1] >= 6)
					: v.length >= 3 && (v[0] > 3 || v[0] == 3 && v[1] > 0 || v[0] == 3 && v[1] == 0 && v[2] >= 1);
			byte[] keyText = newHash ? hex(md5(("admin:" + device.adminPassword).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.ISO_8859_1)
					: device.adminPassword.getBytes(StandardCharsets.UTF_8);
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(keyText), "AES"));
			String text = new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.ISO_8859_1);
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (Exception e) {
			device.log("setConfiguration: cannot decrypt (" + e + ")");
			return null;
		}
	}

	private static boolean valid(JsonObject p) {
		String name = str(p, "name");
		if (name == null || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 31) return false;
		String dhcp = str(p, "use_dhcpc");
		if (!"yes".equals(dhcp) && !"no".equals(dhcp)) return false;
		if ("no".equals(dhcp) && (!ipv4(str(p, "ether_ip")) || !ipv4(str(p, "ether_nm")))) return false;
		for (String key : new String[] { "default_gw", "dns_server1", "dns_server2", "dns_server3" }) {
			String v = str(p, key);
			if (v == null || !v.isEmpty() && !ipv4(v)) return false;
		}
		return true;
	}

	private static boolean ipv4(String s) {
		return s != null && s.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	private static byte[] md5(byte[] b) throws Exception {
		return MessageDigest.getInstance("MD5").digest(b);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}

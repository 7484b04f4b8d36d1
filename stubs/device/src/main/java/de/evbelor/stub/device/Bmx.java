package de.evbelor.stub.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the device's BMX server (not the real firmware), TCP on device.ip:bmxPort.
 * Packet: 2-byte length of the whole packet, 2-byte key, payload (little-endian). Keys: 0
 * identification (type 0-3 answered with name, version, protocol, protocol version), 1 online,
 * 2 offline, 3 disconnect, 10 ping (answered 11), 11 pong, 4 live telegram (address 2, status
 * function 1, data; stored and sent to every client), 6 address table (key 6 entries: date 4,
 * address 2, status function 1, data; then address 0 and date 0), 43 trace list (same entries,
 * then date 0), 123 crypto key (answer from Keys.cryptoAnswer).
 */
class Bmx {
	private final Device device;
	/** Group address values: address, then date (s), status function and data as a stored entry. */
	private final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();
	/** Every value received (and seeded), oldest first, as stored entries. */
	private final List<byte[]> trace = new ArrayList<byte[]>();
	private final List<OutputStream> clients = new ArrayList<OutputStream>();

	Bmx(Device device) {
		this.device = device;
	}

	void start() throws Exception {
		// a few group addresses: 1/1/1 and 1/1/2 switched, 2/0/5 a 2-byte value
		store(entry((1 << 11) | (1 << 8) | 1, 2, new byte[] { 1 }));
		store(entry((1 << 11) | (1 << 8) | 2, 2, new byte[] { 0 }));
		store(entry((2 << 11) | 5, 2, new byte[] { 0x0C, 0x1A }));
		final ServerSocket server = new ServerSocket(device.bmxPort, 50, InetAddress.getByName(device.ip));
		new Thread("bmx") {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread("bmx client") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						device.log("BMX: " + e);
						return;
					}
				}
			}
		}.start();
	}

	private void serve(Socket s) {
		OutputStream out = null;
		try {
			out = s.getOutputStream();
			synchronized (clients) {
				clients.add(out);
			}
			device.log("BMX: client " + s.getInetAddress().getHostAddress() + " connected");
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				byte[] p = new byte[length];
				p[0] = (byte) length;
				p[1] = (byte) (length >> 8);
				in.readFully(p, 2, length - 2);
				if (!answer(p, out)) {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
			device.log("BMX: client disconnected");
		}
	}

	/** Answers one packet; false when the client disconnects. */
	private boolean answer(byte[] p, OutputStream out) throws Exception {
		int key = (p[2] & 0xFF) | ((p[3] & 0xFF) << 8);
		byte[] payload = new byte[p.length - 4];
		System.arraycopy(p, 4, payload, 0, payload.length);
		switch (key) {
		case 0:
			int type = payload[0] & 0xFF;
			String[] texts = { device.name, device.version, "BMX", "1.0" };
			byte[] text = texts[type].getBytes("ISO-8859-1");
			byte[] a = new byte[4 + text.length + 1];
			a[0] = (byte) type;
			System.arraycopy(text, 0, a, 4, text.length);
			send(out, 0, a);
			if (type == 0)
				device.log("BMX: identification of " + new String(payload, 4, payload.length - 5, "ISO-8859-1"));
			break;
		case 1:
			device.log("BMX: online");
			break;
		case 2:
			device.log("BMX: offline");
			break;
		case 3:
			return false;
		case 10:
			send(out, 11, new byte[0]);
			break;
		case 11:
			break;
		case 4:
			int address = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
			byte[] data = new byte[payload.length - 3];
			System.arraycopy(payload, 3, data, 0, data.length);
			store(entry(address, payload[2] & 0xFF, data));
			device.log("BMX: value for " + (address >> 11) + "/" + ((address >> 8) & 7) + "/" + (address & 0xFF));
			synchronized (clients) {
				for (OutputStream c : clients) {
					send(c, 4, payload);
				}
			}
			break;
		case 6:
			synchronized (values) {
				for (byte[] e : values.values()) {
					send(out, 6, e);
				}
			}
			send(out, 6, new byte[7]);
			break;
		case 43:
			synchronized (values) {
				for (byte[] e : trace) {
					send(out, 43, e);
				}
			}
			send(out, 43, new byte[7]);
			break;
		case 123:
			byte[] crypto = Keys.cryptoAnswer(device, payload);
			if (crypto != null)
				send(out, 123, crypto);
			break;
		default:
			device.log("BMX: unknown key " + key);
		}
		return true;
	}

	/** A stored entry: date (now, s), address, status function, data. */
	private static byte[] entry(int address, int statusFunction, byte[] data) {
		byte[] e = new byte[7 + data.length];
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 4; i++)
			e[i] = (byte) (now >> (8 * i));
		e[4] = (byte) address;
		e[5] = (byte) (address >> 8);
		e[6] = (byte) statusFunction;
		System.arraycopy(data, 0, e, 7, data.length);
		return e;
	}

	private void store(byte[] entry) {
		synchronized (values) {
			values.put((entry[4] & 0xFF) | ((entry[5] & 0xFF) << 8), entry);
			trace.add(entry);
		}
	}

	private static void send(OutputStream out, int key, byte[] payload) {
		byte[] p = new byte[4 + payload.length];
		p[0] = (byte) p.length;
		p[1] = (byte) (p.length >> 8);
		p[2] = (byte) key;
		p[3] = (byte) (key >> 8);
		System.arraycopy(payload, 0, p, 4, payload.length);
		try {
			synchronized (out) {
				out.write(p);
				out.flush();
			}
		} catch (IOException e) {
		}
	}
}

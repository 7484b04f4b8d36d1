package de.evbelor.stub.device;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for a building-automation device on the LAN (not the real firmware). It speaks the
 * device's protocols from the outside, with its own few lines, so that the programs and their
 * tests have something to talk to: multicast beacons, discover, JSON and control datagrams
 * (Multicast), HTTP (Http), BMX (Bmx) and SSH/SFTP (Ssh). Its settings and values are kept in
 * memory, its files in the data folder.
 *
 * Arguments: --ip A (the address it binds and announces, required), --serial N, --name S,
 * --version V, --ssh-string S (the evbeLor String), --admin-password S, --http P, --ssh P,
 * --bmx P, --udp P, --data DIR, --rescue, --v1 (also sends a protocol-1 beacon).
 */
public class Device {
	public String ip;
	public int serial = 42;
	public String name = "Device";
	public String version = "3.1.0";
	public String sshString = "evbelor";
	public String adminPassword = "admin";
	public int httpPort = 8080, sshPort = 2222, bmxPort = 4711, udpPort = 4712;
	public File data = new File("device-data");
	public volatile boolean rescue;
	public boolean v1;
	/** Network settings, as the JSON configuration names them. */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		Device d = new Device();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--rescue")) d.rescue = true;
			else if (a.equals("--v1")) d.v1 = true;
			else {
				String v = args[++i];
				switch (a) {
					case "--ip": d.ip = v; break;
					case "--serial": d.serial = Integer.parseInt(v); break;
					case "--name": d.name = v; break;
					case "--version": d.version = v; break;
					case "--ssh-string": d.sshString = v; break;
					case "--admin-password": d.adminPassword = v; break;
					case "--http": d.httpPort = Integer.parseInt(v); break;
					case "--ssh": d.sshPort = Integer.parseInt(v); break;
					case "--bmx": d.bmxPort = Integer.parseInt(v); break;
					case "--udp": d.udpPort = Integer.parseInt(v); break;
					case "--data": d.data = new File(v); break;
					default: throw new IllegalArgumentException("unknown argument " + a);
				}
			}
		}
		if (d.ip == null) throw new IllegalArgumentException("--ip is required");
		d.start();
	}

	public Device() {
		settings.put("use_dhcpc", "no");
		settings.put("ether_nm", "255.255.255.0");
		settings.put("default_gw", "");
		settings.put("dns_server1", "");
		settings.put("dns_server2", "");
		settings.put("dns_server3", "");
	}

	/** Seeds the data folder and starts every protocol. */
	public void start() throws Exception {
		settings.put("name", name);
		settings.put("ether_ip", ip);
		data.mkdirs();
		Seeds.install(this);
		new Http(this).start();
		new Bmx(this).start();
		new Ssh(this).start();
		new Multicast(this).start();
		log("ready: " + name + " BT" + serial + " " + version + " on " + ip + (rescue ? " (rescue)" : ""));
	}

	/** Every stand-in message goes to standard output, one line each. */
	public synchronized void log(String text) {
		System.out.println("[device " + serial + "] " + text);
		System.out.flush();
	}
}

package de.evbelor.stub.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For tests: starts the device stand-in as its own process on the device side of scripts/lan's
 * private network (LAN_DEVICE_NETNS), and reads what it logs.
 */
public class DeviceProcess {
	private static int next = 0;
	private final Process process;
	private final String ip;
	private final StringBuffer output = new StringBuffer();

	/** Starts the stand-in with these arguments (and the next free device address unless --ip is given); waits until it is ready. */
	public static DeviceProcess start(String... args) throws IOException, InterruptedException {
		List<String> list = new ArrayList<String>(Arrays.asList(args));
		if (!list.contains("--ip")) {
			String[] ips = System.getenv("LAN_DEVICE_IPS").split(" ");
			list.add("--ip");
			list.add(ips[next++ % ips.length]);
		}
		if (!list.contains("--data")) {
			File data = File.createTempFile("device", "");
			data.delete();
			list.add("--data");
			list.add(data.getPath());
		}
		DeviceProcess p = new DeviceProcess(list);
		p.waitFor("ready", 20000);
		return p;
	}

	private DeviceProcess(List<String> args) throws IOException {
		ip = args.get(args.indexOf("--ip") + 1);
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", System.getenv("LAN_DEVICE_NETNS"),
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.net.preferIPv4Stack=true", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Device.class.getName()));
		cmd.addAll(args);
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						System.out.println(line);
						synchronized (output) {
							output.append(line).append('\n');
							output.notifyAll();
						}
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	public String ip() {
		return ip;
	}

	public String output() {
		return output.toString();
	}

	/** Waits until the stand-in has logged this text; false after ms milliseconds. */
	public boolean waitFor(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (output) {
			while (output.indexOf(text) < 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0 || !process.isAlive() && output.indexOf(text) < 0 && left < ms - 1000) return output.indexOf(text) >= 0;
				output.wait(Math.min(left, 200));
			}
		}
		return true;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}

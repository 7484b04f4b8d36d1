package de.evbelor.stub.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Part of the device STAND-IN: HTTP on the device's address and HTTP port. /yabusrc lists the
 * ports, /tmp/sernr, /fw_version and /name give serial number, firmware and name (one line
 * each), every other path is a file under the data folder's home/bt1/htdocs; missing ones 404.
 */
class Http {
	private final Device device;

	Http(Device device) {
		this.device = device;
	}

	void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(device.ip, device.httpPort), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = answer(path);
				device.log("http " + exchange.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The body for a path, null when there is nothing there. */
	private byte[] answer(String path) throws IOException {
		String text = null;
		if (path.equals("/yabusrc"))
			text = "# yabus settings\nbmx_tcp_port = \"" + device.bmxPort + "\"\nbmx_udp_port = \"" + device.udpPort
					+ "\"\nssh_port = \"" + device.sshPort + "\"\n";
		else if (path.equals("/tmp/sernr"))
			text = String.format("BT%010d\n", device.serial);
		else if (path.equals("/fw_version"))
			text = device.version + "\n";
		else if (path.equals("/name"))
			text = device.name + "\n";
		if (text != null)
			return text.getBytes(StandardCharsets.UTF_8);
		File htdocs = new File(device.data, "home/bt1/htdocs").getCanonicalFile();
		File file = new File(htdocs, path).getCanonicalFile();
		if (!file.toPath().startsWith(htdocs.toPath()) || !file.isFile())
			return null;
		return Files.readAllBytes(file.toPath());
	}
}

/*
 * Checks what HostInformation reads from a device over HTTP: ports, serial number, firmware
 * version and name, URLs built from the HTTP port, and the dongle flags. A second test serves the
 * port file from a local HttpServer, and a third orders version strings through
 * getComparableVersion. Both network tests stop their server in a finally block, so a failed
 * assertion does not leave it running.
 */
package de.evbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.stub.device.DeviceProcess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** Job 12: the device's ports, serial, firmware and name over HTTP; versions; dongle checks. */
class HostInformationTest {

	@Test
	void readsTheDeviceOverHttpAndFindsNoDongle() throws Exception {
		// The device process is started with a known serial, name, version and ports, so each
		// getter below can be compared with a fixed value.
		DeviceProcess device = DeviceProcess.start("--serial", "42", "--name", "Office", "--version", "3.2.1",
				"--ssh", "2022", "--bmx", "4800", "--udp", "4801");
		try {
			HostInformation hi = new HostInformation(device.ip(), 8080);
			assertEquals(device.ip(), hi.getHost().getHostAddress());
			assertEquals(8080, hi.getHttpPort());
			assertEquals(2022, hi.getSshPort());
			assertEquals(4800, hi.getBmxTcpPort());
			assertEquals(4801, hi.getBmxUdpPort());
			// Serial 42 comes back as BT followed by ten digits, zero-padded on the left.
			assertEquals("BT0000000042", hi.getSernr());
			assertEquals("3.2.1", hi.getFwVersion());
			assertEquals("Office", hi.getEpName());
			// One byte per part from the top down, and 0xFF in the low byte for a plain release:
			// 3.2.1 gives 0x03, 0x02, 0x01, 0xFF.
			assertEquals(0x030201FF, HostInformation.getComparableVersion(hi.getFwVersion()));
			assertEquals("http://" + device.ip() + ":8080/status", hi.getURL("status").toString());
			// no dongle: neither the editor nor the config tool is free
			assertFalse(hi.isEditorFree());
			assertFalse(hi.isConfigToolFree());
		} finally {
			device.stop();
		}
	}

	@Test
	void portFileLinesNeedKeyEqualsNumberAndBxdrcStandsInForMissingFiles() throws Exception {
		// a host without /yabusrc: the ports come from /bxdrc, the other values stay unknown
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same body, but only /bxdrc answers with status 200 and all other
		// paths get 404, so every port must come from that one file.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] b = ("ssh_port = \"2000\"\n"
						+ "bmx_tcp_port=3000\n"
						+ "bmx_udp_port = \"4000\" # comment\n"
						+ "other_port = \"5000\"\n"
						+ "ssh_port = \"2001\"\n").getBytes();
				// Both the status and the body length must be sent before the body is written.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/bxdrc") ? 200 : 404, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.start();
		try {
			// The server was bound to port 0, so the system picked a free port, which is read back
			// here.
			HostInformation hi = new HostInformation("127.0.0.1", server.getAddress().getPort());
			// later lines win, unquoted numbers count
			assertEquals(2001, hi.getSshPort());
			assertEquals(3000, hi.getBmxTcpPort());
			// trailing text rejects the line: the default stays
			assertEquals(1735, hi.getBmxUdpPort());
			assertNull(hi.getSernr());
			assertNull(hi.getEpName());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void comparableVersionsOrderReleases() {
		// A leading v is skipped, so v1.2.3 reads the same as 1.2.3.
		assertEquals(0x010203FF, HostInformation.getComparableVersion("v1.2.3"));
		// A version with only two parts yields just the release byte 0xFF, with the upper bytes
		// left at zero.
		assertEquals(0xFF, HostInformation.getComparableVersion("3.1"));
		// Parts compare as numbers, not text: 10 ranks above 9 because 0x0A is larger than 0x09 in
		// the same byte.
		assertTrue(HostInformation.getComparableVersion("3.1.10") > HostInformation.getComparableVersion("3.1.9"));
		assertTrue(HostInformation.getComparableVersion("3.2.0") > HostInformation.getComparableVersion("3.1.10"));
		// A pre-release has to rank below the release with the same three numbers.
		assertTrue(HostInformation.getComparableVersion("3.1.0") > HostInformation.getComparableVersion("3.1.0-pre2"));
	}
}

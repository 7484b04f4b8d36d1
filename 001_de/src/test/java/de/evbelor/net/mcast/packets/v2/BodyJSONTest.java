/*
 * Checks the JSON datagram, command 8: a request built by BodyJSON travels in an EpDatagram and
 * parses back, a long body makes the datagram longer than 192 bytes, an answer is read up to the
 * end of the packet, and broken JSON is handled. JsonUtils reads single fields with defaults.
 */
package de.evbelor.net.mcast.packets.v2;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;

import de.pelravan.globals.HashUtils;
import de.pelravan.json.JsonUtils;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The JSON datagram (command 8): request layout, the checks on answers, long bodies. */
class BodyJSONTest {

	@Test
	void requestTravelsAsCommand8() {
		JsonArray names = new JsonArray();
		names.add("name");
		byte[] bytes = EpDatagram.getDatagram((short) 8, (short) 64, BodyJSON.getConfigurationRequest((short) 1234, 42, names)).getBytes();
		// A short request is still carried in 192 bytes.
		assertEquals(192, bytes.length);
		BodyJSON body = (BodyJSON) new EpDatagram(bytes, 0).getBody();
		assertTrue(body.checkCommand("getConfiguration") && body.checkType("request") && body.checkInvokeId(1234));
		assertFalse(body.checkCommand("setConfiguration") || body.checkType("response") || body.checkInvokeId(1235));
		assertEquals(42, JsonUtils.getInt(body.getJSON(), "sernr", -1));
		assertEquals("name", body.getJSON().getAsJsonArray("data").get(0).getAsString());

		String data = new String(new char[400]).replace('\0', 'A');
		byte[] big = EpDatagram.getDatagram((short) 8, (short) 64, BodyJSON.setConfigurationRequest((short) 7, 42, data)).getBytes();
		// The 400-character body must make the datagram grow past the 22-byte header plus the
		// data, and must come back whole.
		assertTrue(big.length > 22 + 400);
		assertEquals(data, JsonUtils.getString(((BodyJSON) new EpDatagram(big, 0).getBody()).getJSON(), "data", null));
	}

	@Test
	void answersAreReadUpToTheirEnd() {
		byte[] text = "{\"command\":\"setConfiguration\",\"type\":\"message\",\"invoke_id\":7,\"msg_no\":2}".getBytes();
		// A bare 22-byte header with the JSON appended; byte 3 is the low byte of the big-endian
		// command short, so it sets command 8.
		byte[] packet = Arrays.copyOf(new byte[22], 22 + text.length);
		packet[3] = 8;
		System.arraycopy(text, 0, packet, 22, text.length);
		BodyJSON body = (BodyJSON) new EpDatagram(packet, 0).getBody();
		assertTrue(body.checkType("message") && body.checkInvokeId(7));
		assertEquals(2, JsonUtils.getInt(body.getJSON(), "msg_no", -1));
		assertEquals("", JsonUtils.getString(body.getJSON(), "msg", ""));
		// The command value is a text, so getAsInt throws NumberFormatException, and JsonUtils
		// returns the default -1.
		assertEquals(-1, JsonUtils.getInt(body.getJSON(), "command", -1));

		// A cut-off object must not throw here, and a type check on it must come out false.
		BodyJSON broken = new BodyJSON("{\"type\":".getBytes(), 0);
		assertFalse(broken.checkType("message"));
	}

	@Test
	void adminHashIsHexMd5OfUserAndPassword() {
		// md5("admin:admin"), as the device computes it
		assertEquals("d2abaa37a7c3db1137d385e1d8c15fd2", HashUtils.doHash("admin", "admin"));
	}
}

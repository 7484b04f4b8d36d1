/*
 * Checks the BMX wire rules without a network: packets built by BMXPackets, packets fed straight
 * into BMXConnection.parsePacket, telegrams decoded from their byte positions, and how
 * EIBAddressObject2 picks which telegrams update its value. Each packet starts with a two-byte
 * little-endian length followed by a two-byte key.
 */
package de.evbelor.net.bmx;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.bmx.eibaddress2.EIBAddressListener2;
import de.evbelor.net.bmx.eibaddress2.EIBAddressObject2;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The packet and telegram layouts, the address-table end marker and the telegram filter. */
class BMXRulesTest {

	@Test
	void packetsCarryLengthKeyAndPayload() {
		// The length 4 matches the array size, because these packets carry a key and no payload.
		assertArrayEquals(new byte[] { 4, 0, 6, 0 }, BMXPackets.constructGetTeleTabelle());
		assertArrayEquals(new byte[] { 4, 0, 43, 0 }, BMXPackets.constructTraceListe());
		assertArrayEquals(new byte[] { 4, 0, 10, 0 }, BMXPackets.constructPingPacket());
		assertArrayEquals(new byte[] { 4, 0, 11, 0 }, BMXPackets.constructPongPacket());
		// Length 11, key 0, then the int 3 in little-endian order and the text "ab" ending with a
		// zero byte.
		assertArrayEquals(new byte[] { 11, 0, 0, 0, 3, 0, 0, 0, 'a', 'b', 0 }, BMXPackets.constructBMXIdentification(3, "ab"));
		byte[] crypto = BMXPackets.constructBMXCrypto(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 }, 2);
		// Length 24, key 123, an int 0, the second argument 2, the key length 8, then the eight
		// key bytes in their given order.
		assertArrayEquals(new byte[] { 24, 0, 123, 0, 0, 0, 0, 0, 2, 0, 0, 0, 8, 0, 0, 0, 9, 8, 7, 6, 5, 4, 3, 2 }, crypto);
	}

	@Test
	void systemTextsAndTelegramsAreReadFromTheirPositions() {
		BMXConnection con = new BMXConnection("unused", 0, "test");
		// Key 0 with the int 0 sets the server name; the second packet, with the int 3, sets the
		// protocol version from the text "1.5".
		con.parsePacket(new byte[] { 12, 0, 0, 0, 0, 0, 0, 0, 'B', 'M', 'X', 0 }, 12);
		con.parsePacket(new byte[] { 12, 0, 0, 0, 3, 0, 0, 0, '1', '.', '5', 0 }, 12);
		assertEquals("BMX", con.getServerName());
		assertEquals(1.5, con.getProtocolVersion());

		// A stored telegram has a four-byte little-endian date (0x40302010) after the key, then
		// the address 0x1005 read low byte first, the status function and the data bytes.
		BMXTelegram stored = new BMXTelegram(new byte[] { 13, 0, 6, 0, 0x10, 0x20, 0x30, 0x40, 0x05, 0x10, 6, 1, 2 }, true);
		assertEquals(0x40302010L, stored.getDate());
		assertEquals(0x1005, stored.getAddress());
		assertEquals(6, stored.getStatusFunction());
		assertArrayEquals(new byte[] { 1, 2 }, stored.getData());
		long now = System.currentTimeMillis() / 1000;
		// A live telegram has no date field, so the test expects the current time in seconds, with
		// up to one second of slack.
		BMXTelegram live = new BMXTelegram(new byte[] { 8, 0, 4, 0, 0x05, 0x10, 2, 7 });
		assertEquals(0x1005, live.getAddress());
		assertEquals(2, live.getStatusFunction());
		assertArrayEquals(new byte[] { 7 }, live.getData());
		assertTrue(live.getDate() >= now && live.getDate() <= now + 1);
	}

	@Test
	void addressTableEndsWithAddressAndDateZero() {
		BMXConnection con = new BMXConnection("unused", 0, "test");
		final List<String> events = new ArrayList<String>();
		con.addBMXListener(new BMXListenerAdapter() {
			public void addressTableCompleted() {
				events.add("completed");
			}

			public void getTelegram(BMXTelegram telegram) {
				events.add("telegram " + telegram.getAddress());
			}
		});
		// A zero date alone or a zero address alone does not end the table; both still reach
		// getTelegram as normal telegrams.
		con.parsePacket(new byte[] { 12, 0, 6, 0, 0, 0, 0, 0, 0x05, 0x10, 2, 1 }, 12); // date 0, address set
		con.parsePacket(new byte[] { 12, 0, 6, 0, 1, 0, 0, 0, 0, 0, 2, 1 }, 12); // address 0, date set
		assertEquals("[telegram 4101, telegram 0]", events.toString());
		// Date 0 and address 0 together end the table: the completed event fires first, and the
		// telegram is still passed on after it.
		con.parsePacket(new byte[] { 11, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0 }, 11);
		assertEquals("[telegram 4101, telegram 0, completed, telegram 0]", events.toString());
	}

	@Test
	void addressObjectsTakeNewerValuesOfTheirAddressOnly() {
		EIBAddressObject2 o = new EIBAddressObject2("2/0/5");
		final List<Byte> values = new ArrayList<Byte>();
		o.addEIBAddressListener2(new EIBAddressListener2() {
			public void addressUpdated(EIBAddressObject2 source) {
				values.add(source.getLastTelegram().getData()[0]);
			}
		});
		// Only the values 1, 5 and 8 reach the listener: the read request, the other address and
		// the older date are dropped, an equal date replaces the value, and at date 300 the status
		// functions 3 and 4 bring no update, while 7 does.
		o.newTelegram(stored(100, 0x1005, 2, 1));
		o.newTelegram(stored(200, 0x1005, 0, 2)); // read request: no value
		o.newTelegram(stored(200, 0x1006, 2, 3)); // other address
		o.newTelegram(stored(50, 0x1005, 6, 4)); // older
		o.newTelegram(stored(100, 0x1005, 5, 5)); // same date replaces
		o.newTelegram(stored(300, 0x1005, 3, 6));
		o.newTelegram(stored(300, 0x1005, 4, 7));
		o.newTelegram(stored(300, 0x1005, 7, 8));
		assertEquals("[1, 5, 8]", values.toString());
	}

	/**
	 * Builds a 12-byte stored telegram with the date in its two low bytes, which is enough for the
	 * small dates used above.
	 */
	private static BMXTelegram stored(int date, int address, int statusFunction, int value) {
		return new BMXTelegram(new byte[] { 12, 0, 6, 0, (byte) date, (byte) (date >> 8), 0, 0, (byte) address,
				(byte) (address >> 8), (byte) statusFunction, (byte) value }, true);
	}
}

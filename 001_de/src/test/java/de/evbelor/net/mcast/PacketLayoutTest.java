/*
 * Checks the byte layouts of the multicast datagrams: the MCastTools helpers, a protocol-2 device
 * beacon built byte by byte with a ByteBuffer, outgoing discover, control and config datagrams
 * parsed back, and a protocol-1 beacon. ByteBuffer writes big-endian by default, which matches the
 * network order under test.
 */
package de.evbelor.net.mcast;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v1.DatagramHeader;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.BodyControl;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Byte layouts of the multicast datagrams (network byte order). */
class PacketLayoutTest {

	@Test
	void fieldsAreInNetworkOrder() {
		byte[] b = new byte[8];
		// Both values are written high byte first; the last two bytes stay zero.
		MCastTools.setInt(0x01020304, b, 0);
		MCastTools.setShort((short) 0xfffe, b, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, (byte) 0xff, (byte) 0xfe, 0, 0 }, b);
		assertEquals(0x01020304, MCastTools.getInt(b, 0));
		assertEquals((short) 0xfffe, MCastTools.getShort(b, 4));
		// Reading stops at the first zero byte, so the c after it is dropped, even though the
		// length allows four bytes.
		assertEquals("ab", MCastTools.getString(new byte[] { 'a', 'b', 0, 'c' }, 0, 4));
	}

	@Test
	void deviceBeaconParsesAtItsOffsets() {
		ByteBuffer p = ByteBuffer.allocate(192);
		p.put(0, (byte) 3).put(1, (byte) 2).putShort(2, (short) 2).putShort(12, (short) 2);
		p.put(14, (byte) 10).put(17, (byte) 7);
		// The serial 42 starts the body at offset 22, where the header ends; the body offsets
		// further down are counted from there.
		p.putInt(22, 42).putShort(28, (short) 0x1A05);
		p.position(30);
		p.put("Office".getBytes());
		p.position(62);
		p.put("3.1.0".getBytes());
		p.putShort(22 + 126, (short) 8081).putShort(22 + 132, (short) 0x300).put(22 + 143, (byte) 9);
		EpDatagram d = new EpDatagram(p.array(), 0);
		BodyBeaconEP body = (BodyBeaconEP) d.getBody();
		assertEquals("Office (BT0000000042)", d.toString());
		// 0x1A05 is shown as 1/10/5: the high byte 0x1A splits into the nibbles 1 and 10, and the
		// low byte gives 5.
		assertEquals("1/10/5", body.getPropertyString("bAddress"));
		assertEquals("3.1.0", body.getCompleteVersion());
		assertEquals(8081, body.getPropertyShort("bPortHttp"));
		assertEquals(9, body.getPropertyByte("bTtlOrig"));
		// Header bytes 14 to 17 (10, 0, 0, 7) form the sender IP.
		assertEquals("10.0.0.7", d.getHeader().getInetAddress("hIP").getHostAddress());
		assertTrue(d.isInRescueMode());
	}

	@Test
	void outgoingDatagramsRoundTrip() {
		byte[] discover = EpDatagram.getDiscoverDatagram((short) 64).getBytes();
		// A discover datagram has no body content, yet it takes the full 192 bytes.
		assertEquals(192, discover.length);
		EpDatagram back = new EpDatagram(discover, 0);
		assertEquals(3, back.getHeader().getPropertyInteger("hMagic"));
		// Byte 1 is the protocol version, 2 for these datagrams.
		assertEquals(2, discover[1]);
		assertEquals(1, back.getHeader().getPropertyShort("hCommand"));
		assertEquals(64, back.getHeader().getPropertyShort("hType"));

		EpDatagram control = new EpDatagram(EpDatagram.getControlDatagram((short) 512, (byte) 1, (short) 1).getBytes(), 0);
		assertEquals(5, control.getHeader().getPropertyShort("hCommand"));
		assertEquals(1, ((BodyControl) control.getBody()).getPropertyByte("controlType"));
		assertEquals(1, control.getBody().getPropertyShort("controlAction"));

		byte[] text = "B\u00fcro".getBytes();
		byte[] config = EpDatagram.getConfigDatagram((short) 64, (byte) 1, "B\u00fcro").getBytes();
		// The text is compared with String.getBytes, so the config body must use the platform
		// default charset and start at offset 24.
		assertArrayEquals(text, Arrays.copyOfRange(config, 24, 24 + text.length));
	}

	@Test
	void protocolOneBeaconShowsNameAndSender() throws Exception {
		byte[] b = new byte[60];
		b[1] = 1;
		b[3] = 2;
		System.arraycopy("Old".getBytes(), 0, b, 12, 3);
		// Only 44 of the 60 bytes are given as packet length; the name in the toString output
		// comes from offset 12 and the address from the packet's sender.
		DatagramPacket packet = new DatagramPacket(b, 44, InetAddress.getByName("10.0.0.9"), 1735);
		DatagramHeader header = new DatagramHeader(packet);
		assertEquals(2, header.getCommand());
		assertEquals("Old (10.0.0.9)", new Beacon(header, b, 12).toString());
	}
}

/*
 * Checks the number NetworkValidator.validate returns for an IP address, a netmask, a gateway and
 * three DNS fields. 0 means the input is accepted, and each other code stands for one kind of
 * problem in one field.
 */
package de.evbelor.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The result codes that NetworkConfiguration's dialog names. */
class NetworkValidatorTest {

	/**
	 * Shortens the calls; the arguments are ip, netmask, gateway and the first, second and third
	 * DNS server, in that order.
	 */
	static int v(String ip, String nm, String gw, String d1, String d2, String d3) {
		return NetworkValidator.validate(ip, nm, gw, d1, d2, d3);
	}

	@Test
	void codes() {
		assertEquals(0, v("192.168.1.10", "255.255.255.0", "192.168.1.1", "8.8.8.8", "", ""));
		assertEquals(0, v("", "", "", "", "", "")); // DHCP
		assertEquals(0, v("10.1.2.3", "255.0.0.0", "", "", "", ""));
		assertEquals(1, v("192.168.1", "255.255.255.0", "", "", "", ""));
		assertEquals(1, v("192.168.1.256", "255.255.255.0", "", "", "", ""));
		// 127.x and 224.x addresses both give code 2.
		assertEquals(2, v("127.0.0.5", "255.0.0.0", "", "", "", ""));
		assertEquals(2, v("224.1.1.1", "255.255.255.0", "", "", "", ""));
		assertEquals(3, v("192.168.1.255", "255.255.255.0", "", "", "", ""));
		assertEquals(4, v("192.168.1.0", "255.255.255.0", "", "", "", ""));
		// 169.254.x and 250.x addresses both give code 5.
		assertEquals(5, v("169.254.1.1", "255.255.0.0", "", "", "", ""));
		assertEquals(5, v("250.1.1.1", "255.255.255.0", "", "", "", ""));
		// A netmask whose one bits are not contiguous gives 6, and so does an empty netmask when
		// an IP is given.
		assertEquals(6, v("192.168.1.10", "255.0.255.0", "", "", "", ""));
		assertEquals(6, v("192.168.1.10", "", "", "", "", ""));
		assertEquals(7, v("192.168.1.10", "255.255.255.0", "192.168.1.x", "", "", ""));
		assertEquals(8, v("192.168.1.10", "255.255.255.0", "192.168.2.1", "", "", ""));
		assertEquals(9, v("192.168.1.10", "255.255.255.0", "", "dns", "", ""));
		assertEquals(10, v("192.168.1.10", "255.255.255.0", "", "", "1.2.3", ""));
		assertEquals(11, v("192.168.1.10", "255.255.255.0", "", "", "", "1.2.3.4.5"));
	}
}

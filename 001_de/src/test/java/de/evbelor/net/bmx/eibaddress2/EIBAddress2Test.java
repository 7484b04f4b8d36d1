/*
 * Checks group addresses in the three-level and two-level formats: parsing, formatting under the
 * global format switch, range limits, and address-object strings with one send address and extra
 * listen addresses. The format is a static setting, so it is reset after each test.
 */
package de.evbelor.net.bmx.eibaddress2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 24: group addresses parsed and formatted in both formats. */
class EIBAddress2Test {

	@AfterEach
	void resetFormat() {
		EIBAddressFormat.setAddressFormat(EIBAddressFormat.ADDRESS_FORMAT_3);
	}

	@Test
	void parsesAndFormatsAddressesAndAddressObjects() {
		EIBAddress2 a = EIBAddress2.getAddress("1/2/3");
		// Three levels are split 5/3/8 bits: 1 × 2048 + 2 × 256 + 3 = 2563, and the two-level form
		// 1/515 gives the same number.
		assertEquals(2563, a.getIntAddress());
		assertEquals(2563, EIBAddress2.getAddress("1/515").getIntAddress());
		assertEquals("1/2/3", a.getStrAddress());
		EIBAddressFormat.setAddressFormat(EIBAddressFormat.ADDRESS_FORMAT_2);
		assertEquals("1/515", a.getStrAddress());
		EIBAddressFormat.setAddressFormat(EIBAddressFormat.ADDRESS_FORMAT_3);
		// 65535 is the largest address: 31 × 2048 + 7 × 256 + 255.
		assertEquals("31/7/255", EIBAddress2.getStrAddress(65535));

		EIBAddressObject2 o = new EIBAddressObject2("1/1/1(1/1/2,2/0/5)");
		assertTrue(o.isActive());
		// The first address is the send address and the ones in parentheses follow it: 1/1/1 =
		// 2305, 1/1/2 = 2306, 2/0/5 = 4101.
		assertArrayEquals(new int[] { 2305, 2306, 4101 }, o.getAddressObjectAsInteger());
		assertEquals("1/1/1(1/1/2,2/0/5)", o.getAddressObjectAsString());
		assertEquals(2305, o.getSendAddress());
	}

	@Test
	void rejectsAddressesOutOfRange() {
		// Each string breaks a different rule: address 0, a main group above 31, a middle group
		// above 7, a two-level sub-address above 2047, and four parts.
		assertEquals(-1, EIBAddress2.getValidAddress("0/0/0"));
		assertEquals(-1, EIBAddress2.getValidAddress("32/0/0"));
		assertEquals(-1, EIBAddress2.getValidAddress("1/8/0"));
		assertEquals(-1, EIBAddress2.getValidAddress("1/2048"));
		assertEquals(-1, EIBAddress2.getValidAddress("1/2/3/4"));
		assertFalse(new EIBAddressObject2("1/1/1(1/9/2)").isActive());
		// Four extra addresses are one too many for this string to count as valid.
		assertFalse(EIBAddressObject2.isValidAddressObjectString("1/1/1(1/1/2,1/1/3,1/1/4,1/1/5,1/1/6)"));
		assertEquals("", EIBAddress2.getStrAddress(-1));
	}
}

/*
 * Checks the DataType family: round trips between values and bytes for each EIS type, calendar
 * conversion, scaling and formatting, lookup by type index and BMX index, and the clamping and
 * range rules of the switch and percent types.
 */
package de.evbelor.net.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** Job 23: the DataType family converts values to bytes and back, with ranges and formats. */
class DataTypeTest {
	/**
	 * Compares both directions: value to bytes and bytes back to the same value, naming the type
	 * in any failure message.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void roundTrip(DataType type, Object value, byte[] bytes) {
		assertArrayEquals(bytes, type.getData(value), type.toString());
		assertEquals(value, type.getValue(bytes), type.toString());
	}

	@Test
	void familyConvertsBothWays() {
		roundTrip(DataType.getEis1(), 1, new byte[] { 1 });
		roundTrip(DataType.getEis5(), 100.0, new byte[] { 0x1C, (byte) 0xE2 });
		// The percent value is scaled to a byte: 50 × 255 / 100 = 127.5, which becomes 128.
		roundTrip(DataType.getEis6(), 50, new byte[] { (byte) 128 });
		// The four bytes are the IEEE 754 single-precision form of 1.5, high byte first.
		roundTrip(DataType.getEis9(), 1.5f, new byte[] { 0x3F, (byte) 0xC0, 0, 0 });
		// Multi-byte integers are big-endian two's complement: -2 is 0xFFFE and 65536 is
		// 0x00010000.
		roundTrip(DataType.getEis10s(), (short) -2, new byte[] { (byte) 0xFF, (byte) 0xFE });
		roundTrip(DataType.getEis10u(), 65535, new byte[] { (byte) 0xFF, (byte) 0xFF });
		roundTrip(DataType.getEis11u(), 65536L, new byte[] { 0, 1, 0, 0 });
		roundTrip(DataType.getEis14s(), -1, new byte[] { (byte) 0xFF });
		roundTrip(DataType.getEis14u(), 255, new byte[] { (byte) 0xFF });
		roundTrip(DataType.getEis15(), "Hello", "Hello".getBytes());
		roundTrip(DataType.getDpt6_010(), -56, new byte[] { (byte) 0xC8 });
		Calendar time = (Calendar) DataType.getEis3().getValue(new byte[] { 13, 45, 30 });
		assertEquals(13, time.get(Calendar.HOUR_OF_DAY));
		assertArrayEquals(new byte[] { 13, 45, 30 }, DataType.getEis3().getData(time));
		// The date bytes are day, month counted from 1 (the Calendar month 11 becomes 12) and the
		// year minus 2000.
		assertArrayEquals(new byte[] { 24, 12, 24 }, DataType.getEis4().getData(new GregorianCalendar(2024, 11, 24)));
		// factor and offset: raw 20 * 0.5 + 2
		assertEquals(12.0, DataType.getEis14u().getDoubleValue(new byte[] { 20 }, 0.5, 2), 0.0);
		// The expected text shows the value 0.5 unchanged in front of the percent sign.
		assertEquals("0.5%", DataType.getEis5().formatDoubleValue(0.5, "0.0%"));
		// every type found by id, and by the BMX index it reports
		for (DataType<?> type : DataType.getDataTypes()) {
			assertSame(type, DataType.getDataType(type.getTypeIndex()));
			if (type.getBmxIndex() != 0)
				assertEquals(type.getBmxIndex(), DataType.getBMXDataType(type.getBmxIndex()).getBmxIndex());
		}
		// Besides the round trip through getBmxIndex in the loop above, fixed indices must map to
		// fixed types, and an unknown index such as 99 must map to the unknown type.
		assertSame(DataType.getEis1(), DataType.getBMXDataType(1));
		assertSame(DataType.getEis6(), DataType.getBMXDataType(4));
		assertSame(DataType.getUnknown(), DataType.getBMXDataType(99));
		// indices 2 (EIS 8) and 3 (EIS 2) name types that have no class here
		assertSame(DataType.getUnknown(), DataType.getBMXDataType(2));
		assertSame(DataType.getUnknown(), DataType.getBMXDataType(3));
	}

	@Test
	void switchAndPercentKeepTheirRanges() throws Exception {
		DataType<Integer> eis1 = DataType.getEis1();
		// An out-of-range value 2 is written as 0, while any byte read back is 0 or 1: 0xFF reads
		// as 1.
		assertArrayEquals(new byte[] { 0 }, eis1.getData(2));
		assertEquals(1, eis1.getValue(new byte[] { (byte) 0xFF }));
		// A double counts as on when it is nonzero, so 0.3 gives 1 and 0.0 gives 0.
		assertEquals(1, eis1.getDataValue(0.3));
		assertEquals(0, eis1.getDataValue(0.0));
		assertTrue(eis1.isInRange(1));
		assertFalse(eis1.isInRange(2));
		// Out-of-range values are clamped to the nearest end of 0..1.
		assertEquals(1, eis1.getValueInRange(7));
		assertEquals(0, eis1.getValueInRange(-3));

		DataType<Integer> eis6 = DataType.getEis6();
		// Every whole percent from 0 to 100 has to survive scaling to a byte and back unchanged.
		for (int percent = 0; percent <= 100; percent++)
			assertEquals(percent, eis6.getValue(eis6.getData(percent)));
		assertEquals(100, eis6.getValue(new byte[] { (byte) 0xFF }));
		// Values outside 0..100 are clamped before scaling, so 150 gives 0xFF and -5 gives 0.
		assertArrayEquals(new byte[] { (byte) 0xFF }, eis6.getData(150));
		assertArrayEquals(new byte[] { 0 }, eis6.getData(-5));
		assertFalse(eis6.isInRange(101));
		assertTrue(eis6.isInRange(20, 10, 30));
		assertFalse(eis6.isInRange(40, 10, 30));
		// With explicit bounds 10..30, the value 40 is clamped to the upper bound 30.
		assertEquals(30, eis6.getValueInRange(40, 10, 30));
		assertEquals("%", eis6.getValuePostfix());
		assertEquals(42, eis6.parseValue("42"));
	}
}

/*
 * Converts a one-bit switch between an Integer 0 or 1 and a one-byte payload, and clamps, checks,
 * formats and parses such values for the DataType base. Encoding and decoding both keep only bit 0
 * and drop the other bits. Range handling starts from the fixed bounds 0 and 1, which bounds
 * passed in by a caller can only narrow. Factor and offset are reported as disabled.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Datatype for EIS 1 switch (1 Bit), 0 = off, 1 = on
 * 
 */
public class DT_Eis1 extends DataType<Integer> {

	public static final int MIN_VALUE = 0;

	public static final int MAX_VALUE = 1;

	public DT_Eis1() {
		super(DATATYPE_EIS1, "EIS 1 (1 Bit Switch)");
	}

	@Override
	public Double getDoubleValue(Integer value) {
		return value.doubleValue();
	}

	@Override
	public Integer getDataValue(Double value) {
		// Any value other than 0 switches on.
		return (value.doubleValue() != 0) ? 1 : 0;
	}

	@Override
	public Integer getMaxValue() {
		return MAX_VALUE;
	}

	@Override
	public Integer getMinValue() {
		return MIN_VALUE;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public byte[] getData(Integer value) {
		byte[] data = new byte[1];
		// Only the lowest bit is sent.
		data[0] = (byte) (value.intValue() & 0x01);
		return data;
	}

	@Override
	public byte[] getData(Integer value, double factor, double offset) {
		// Factor and offset are disabled for this type, so they are ignored.
		return getData(value);
	}

	/**
	 * Only bit 0 of the first byte is read, so 0x03 reads as 1; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public Integer getValue(byte[] data) {
		return data[0] & 0x01;
	}

	@Override
	public Integer getValueInRange(Integer value) {
		if (value.intValue() < MIN_VALUE)
			return MIN_VALUE;
		if (value.intValue() > MAX_VALUE)
			return MAX_VALUE;
		return value;
	}

	@Override
	public Integer getValueInRange(Integer value, double min, double max) {
		// Caller bounds only narrow 0..1 and are cast to int, e.g. min -5 and max 0.7 give 0..0,
		// so a value of 1 returns 0.
		int lowerValue = (int) (MIN_VALUE < min ? min : MIN_VALUE);
		int higherValue = (int) (MAX_VALUE > max ? max : MAX_VALUE);
		if (value.intValue() < lowerValue)
			return lowerValue;
		if (value.intValue() > higherValue)
			return higherValue;
		return value;
	}

	@Override
	public boolean isInRange(Integer value) {
		return (value >= MIN_VALUE && value <= MAX_VALUE);
	}

	@Override
	public boolean isInRange(Integer value, double min, double max) {
		// Here the bounds stay doubles, so max 0.7 rejects 1 but accepts 0.
		return (value >= Math.max(MIN_VALUE, min) && value <= Math.min(
				MAX_VALUE, max));
	}

	@Override
	public boolean getFactorEnabled() {
		return false;
	}

	@Override
	public boolean getOffsetEnabled() {
		return false;
	}

	@Override
	public String getValueAsString(Integer value) {
		return value.toString();
	}

	@Override
	public String getValuePostfix() {
		return "";
	}

	@Override
	public String getValuePrefix() {
		return "";
	}

	@Override
	public String getPrintfFormat() {
		return "%d";
	}

	@Override
	public String formatValue(Integer value, String format) {
		// setMultiplier(1) stops a percent or per-mille sign in the pattern from scaling the
		// value.
		DecimalFormat df = new DecimalFormat(format);
		df.setMultiplier(1);
		return df.format(value);
	}

	@Override
	public Integer parseValue(String value) throws Exception {
		return Integer.parseInt(value);
	}

	@Override
	public Integer parseValue(String value, String format) throws Exception {
		try {
			// A null pattern yields null; only a ParseException falls back to Integer.parseInt,
			// which throws NumberFormatException on text that is not an integer.
			if (format == null) {
				return null;
			} else {
				DecimalFormat df = new DecimalFormat(format);
				// intValue truncates a parsed fraction, e.g. "0.9" with pattern "0" gives 0.
				return df.parse(value).intValue();
			}
		} catch (ParseException e) {
			return Integer.parseInt(value);
		}
	}

	@Override
	public int getBmxDataWidth() {
		return 5;
	}

	@Override
	public byte getBmxIndex() {
		return 1;
	}
}

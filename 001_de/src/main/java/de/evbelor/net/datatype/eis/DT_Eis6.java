/*
 * Converts a percentage 0..100 to a one-byte payload scaled to 0..255 and back, and clamps,
 * checks, formats and parses such values for the DataType base. Encoding clamps first, so
 * out-of-range values never wrap around in the byte. Decoding rounds to the nearest whole percent,
 * and the scaling error stays below half a percent, so each whole percent survives a round trip,
 * e.g. 1 is sent as 3 and reads back as 1.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Datatype for EIS 6 relative value (1 Byte), 0..100 % sent as 0..255
 * 
 */
public class DT_Eis6 extends DataType<Integer> {

	public static final int MIN_VALUE = 0;

	public static final int MAX_VALUE = 100;

	public DT_Eis6() {
		super(DATATYPE_EIS6, "EIS 6 (1 Byte Percent)");
	}

	@Override
	public Double getDoubleValue(Integer value) {
		return value.doubleValue();
	}

	/**
	 * intValue truncates toward zero without clamping, so 99.9 gives 99 and 150.0 stays 150.
	 */
	@Override
	public Integer getDataValue(Double value) {
		return value.intValue();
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
		// The percentage is scaled to 0..255, e.g. 50 % is sent as 128. Values outside 0..100
		// are clamped.
		data[0] = (byte) Math.round(getValueInRange(value).intValue() * 255.0 / 100.0);
		return data;
	}

	/**
	 * Example: value 50, offset 10, factor 2 gives 20, sent as 51; a factor of 0 gives an infinite
	 * or NaN quotient, which the int cast saturates or turns into 0 before clamping.
	 */
	@Override
	public byte[] getData(Integer value, double factor, double offset) {
		// This inverts value = raw * factor + offset, and the int cast truncates toward zero.
		return getData(Integer.valueOf((int) ((value.intValue() - offset) / factor)));
	}

	/**
	 * Masking with 0xFF reads the byte unsigned, so 0xFF gives 100 rather than a negative percent.
	 */
	@Override
	public Integer getValue(byte[] data) {
		// 0..255 back to the nearest whole percent, e.g. 128 reads as 50.
		return (int) Math.round((data[0] & 0xFF) * 100.0 / 255.0);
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
		// Bounds are truncated to int; if min exceeds max the lower check wins, e.g. 50 with min
		// 80 and max 20 returns 80.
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
		return (value >= Math.max(MIN_VALUE, min) && value <= Math.min(
				MAX_VALUE, max));
	}

	@Override
	public String getValueAsString(Integer value) {
		return value.toString();
	}

	@Override
	public String getValuePostfix() {
		return "%";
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
		// setMultiplier(1) stops a percent sign in the pattern from multiplying the value by 100.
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
			if (format == null) {
				return null;
			} else {
				DecimalFormat df = new DecimalFormat(format);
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
		return 4;
	}
}

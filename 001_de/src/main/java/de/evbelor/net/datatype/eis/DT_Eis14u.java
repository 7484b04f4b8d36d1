/*
 * Converts an integer in 0..255 to and from a single byte, and to and from double and text, for
 * the DataType framework it extends. Encoding keeps the low 8 bits. Decoding masks with 0xFF, so
 * bytes 128..255 come back positive. Range checks and clamping use the fixed 0..255 bounds, which
 * a caller's min and max can narrow. The factor/offset overload rescales the value and then uses
 * the plain encoder.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Datatype for EIS 14 unsigned (8 bit)
 * 
 */
public class DT_Eis14u extends DataType<Integer> {

	public static final int MIN_VALUE = 0;

	public static final int MAX_VALUE = 255;

	public DT_Eis14u() {
		super(DATATYPE_EIS14u, "EIS 14u (1 Byte unsigned)");
	}

	@Override
	public Double getDoubleValue(Integer value) {
		return value.doubleValue();
	}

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
		// byteValue keeps only the low 8 bits, so values outside 0..255 wrap: 300 is sent as 44,
		// and -1 as 255.
		data[0] = (byte) value.byteValue();
		return data;
	}

	@Override
	public byte[] getData(Integer value, double factor, double offset) {
		// Computes raw = (value - offset) / factor and truncates toward zero: factor 0.5, offset
		// 10 and value 60 give (60 - 10) / 0.5 = 100.
		return getData(Integer.valueOf((int) ((value.intValue() - offset) / factor)));
	}

	@Override
	public Integer getValue(byte[] data) {
		// The mask undoes sign extension of the Java byte: byte -56 (0xC8) decodes as 200 rather
		// than -56.
		return data[0] & 0xFF;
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
		// The effective bounds are the tighter of 0..255 and the caller's range: min 10 and max
		// 300 give 10..255. The int cast drops fractions, so a min of 10.7 becomes 10.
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
		// A null format yields null rather than a number. If the pattern cannot parse the text,
		// Integer.parseInt is tried instead, and it throws NumberFormatException on non-numeric
		// text. A parsed "12.7" becomes 12 through intValue.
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
		return 11;
	}
}

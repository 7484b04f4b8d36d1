/*
 * Stores a float as its IEEE 754 single-precision bits in four bytes, most significant byte first,
 * and reads them back bit for bit. Range checks and clamping cover the full finite float range,
 * and a caller's min and max can narrow it. The factor/offset overload rescales in double and
 * narrows to float before encoding. Text goes through Float parsing or a DecimalFormat pattern.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Datatype for EIS 9 float (4 Byte floating point)
 * 
 */
public class DT_Eis9 extends DataType<Float> {

	/**
	 * The most negative finite float, since the float range is symmetric around zero.
	 */
	public static final float MIN_VALUE = -Float.MAX_VALUE;

	public static final float MAX_VALUE = Float.MAX_VALUE;

	public DT_Eis9() {
		super(DATATYPE_EIS9, "EIS 9 (4 Byte FP)");
	}

	@Override
	public Double getDoubleValue(Float value) {
		return value.doubleValue();
	}

	@Override
	public Float getDataValue(Double value) {
		return value.floatValue();
	}

	@Override
	public Float getMaxValue() {
		return MAX_VALUE;
	}

	@Override
	public Float getMinValue() {
		return MIN_VALUE;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public byte[] getData(Float value) {
		byte[] data = new byte[4];
		// floatToIntBits maps every NaN to one canonical pattern. As an example, 1.0f gives
		// 0x3F800000, sent as 3F 80 00 00.
		int floatBits = Float.floatToIntBits(value);
		data[0] = (byte) ((floatBits & 0xFF000000) >> 24);
		data[1] = (byte) ((floatBits & 0x00FF0000) >> 16);
		data[2] = (byte) ((floatBits & 0x0000FF00) >> 8);
		data[3] = (byte) (floatBits & 0x000000FF);
		return data;
	}

	@Override
	public byte[] getData(Float value, double factor, double offset) {
		// Computes (value - offset) / factor in double, then narrows it to float, which can lose
		// precision or overflow to infinity.
		return getData((Float) (float) ((value - offset) / factor));
	}

	@Override
	public Float getValue(byte[] data) {
		// Each byte is masked with 0xFF before shifting, so a negative Java byte does not
		// sign-extend over the higher bytes.
		return Float.intBitsToFloat((data[3] & 0xFF) | ((data[2] & 0xFF) << 8)
				| ((data[1] & 0xFF) << 16) | ((data[0] & 0xFF) << 24));
	}

	@Override
	public Float getValueInRange(Float value) {
		// Infinities are clamped to the finite limits. NaN fails both comparisons and is returned
		// unchanged.
		if (value < MIN_VALUE)
			return MIN_VALUE;
		if (value > MAX_VALUE)
			return MAX_VALUE;
		return value;
	}

	@Override
	public Float getValueInRange(Float value, double min, double max) {
		// Takes the tighter of the float limits and the caller's bounds, with each bound then
		// narrowed to float.
		float lowerValue = (float) (MIN_VALUE < min ? min : MIN_VALUE);
		float higherValue = (float) (MAX_VALUE > max ? max : MAX_VALUE);
		if (value < lowerValue)
			return lowerValue;
		if (value > higherValue)
			return higherValue;
		return value;
	}

	@Override
	public boolean isInRange(Float value) {
		// Returns false for NaN and for both infinities.
		return (value >= MIN_VALUE && value <= MAX_VALUE);
	}

	@Override
	public boolean isInRange(Float value, double min, double max) {
		return (value >= Math.max(MIN_VALUE, min) && value <= Math.min(
				MAX_VALUE, max));
	}

	@Override
	public String getValueAsString(Float value) {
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
		return "%f";
	}

	@Override
	public String formatValue(Float value, String format) {
		DecimalFormat df = new DecimalFormat(format);
		df.setMultiplier(1);
		return df.format(value);
	}

	@Override
	public Float parseValue(String value) throws Exception {
		return Float.parseFloat(value);
	}

	@Override
	public Float parseValue(String value, String format) throws Exception {
		// A null format yields null. If the pattern cannot parse the text, Float.parseFloat is
		// tried instead, and it throws NumberFormatException on text that is not a number.
		try {
			if (format == null) {
				return null;
			} else {
				DecimalFormat df = new DecimalFormat(format);
				return df.parse(value).floatValue();
			}
		} catch (ParseException e) {
			return Float.parseFloat(value);
		}
	}

	@Override
	public int getBmxDataWidth() {
		return 8;
	}

	@Override
	public byte getBmxIndex() {
		return 9;
	}
}

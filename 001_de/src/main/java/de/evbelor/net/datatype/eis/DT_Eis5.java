/*
 * Encodes doubles in the 2-byte EIS 5 float layout: 1 sign bit, 4 exponent bits, and an 11-bit
 * two's-complement mantissa in hundredths, with value = 0.01 * mantissa * 2^exponent. getData
 * halves the magnitude until it fits the mantissa, counting halvings as the exponent. It saturates
 * to the largest pattern once the exponent would exceed 15. getValue reverses these steps. Range
 * methods clamp to the limits this layout can represent.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;

/**
 * Datatype for EIS 5 float (2 byte floating point)
 *
 */
public class DT_Eis5 extends DataType<Double> {

	/**
	 * -2048 hundredths * 2^15 = -20.48 * 32768 = -671088.64, the most negative encodable value.
	 */
	public static final double MIN_VALUE = -671088.64;

	/**
	 * 2047 hundredths * 2^15 = 20.47 * 32768 = 670760.96, the largest positive encodable value.
	 */
	public static final double MAX_VALUE = 670760.96;

	public DT_Eis5() {
		super(DATATYPE_EIS5, "EIS 5 (2 Byte FP)");
	}

	@Override
	public Double getDoubleValue(Double value) {
		return value;
	}

	@Override
	public Double getDataValue(Double value) {
		return value;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public byte[] getData(Double value) {
		byte[] data = new byte[2];
		int sign = 0;
		int mantissa = 0;
		int exponent = 0;

		if (value < 0) {
			sign = 1;
			value = value * -1.0;
		}

		// Calculate the exponent
		if (sign == 1) {
			// Negative magnitudes may reach 20.48 because two's complement reaches -2048
			// hundredths, while positive ones stop at 20.47. For example, 100.0 halves three times
			// to 12.5, giving exponent 3.
			while (value > 20.48 && exponent < 16) {
				value = value / 2.0;
				exponent++;
			}
		} else {
			while (value > 20.47 && exponent < 16) {
				value = value / 2.0;
				exponent++;
			}
		}

		// Exponent overflow: clamp to the largest magnitude
		if (exponent > 15) {
			if (sign == 1) {
				data[0] = (byte)0xF8;
				data[1] = (byte)0x00;
			} else {
				data[0] = (byte)0x7F;
				data[1] = (byte)0xFF;
			}
		} else {
			// Calculate the mantissa (2-complement, 11-bit)
			if (sign == 1) {
				// The int cast truncates toward zero. XOR with 0x7FF plus 1 forms the 11-bit two's
				// complement: -1.0 has magnitude 100, and 100 ^ 0x7FF = 1947, plus 1 gives 1948.
				mantissa = ((int) (value * 100.0) ^ 0x07FF) + 1;
			} else {
				mantissa = (int) (value * 100.0);
			}
			
			// Create the EIS5 bit pattern
			data[0] = (byte) (sign << 7);
			data[0] = (byte) (data[0] | ((exponent & 0x0F) << 3));
			// The top 3 mantissa bits fill the low bits of the first byte under sign and exponent.
			// For 100.0 (mantissa 1250 = 0x4E2, exponent 3), the bytes are 0x1C and 0xE2.
			data[0] = (byte) (data[0] | ((mantissa & 0x0700) >> 8));
			data[1] = (byte) (mantissa & 0x00FF);
		}
		return data;
	}

	@Override
	public byte[] getData(Double value, double factor, double offset) {
		// Rescales the value before encoding: raw = (value - offset) / factor.
		return getData((value - offset) / factor);
	}

	@Override
	public Double getValue(byte[] data) {
		double value = 0;
		int sign = (data[0] & 0x80) >> 7;
		int exponent = (data[0] & 0x78) >> 3;
		int mantissa = ((data[0] & 0x07) << 8) | (data[1] & 0xFF);

		// Decode the signed 11-bit mantissa
		if (sign == 1) {
			// Negates the 11-bit pattern back to its magnitude: 1948 gives 100. A mantissa of 0
			// with the sign set gives 2048, the largest negative magnitude.
			mantissa = ((mantissa ^ 0x07FF) & 0x07FF) + 1;
		}

		value = 0.01 * mantissa;
		// 0x1C 0xE2 gives mantissa 1250 and exponent 3, so 12.5 * 8 = 100.0.
		value = value * Math.pow(2, exponent);

		if (sign == 1)
			value = value * -1.0;

		return value;
	}

	@Override
	public Double getValueInRange(Double value) {
		if (value.doubleValue() < MIN_VALUE)
			return MIN_VALUE;
		if (value.doubleValue() > MAX_VALUE)
			return MAX_VALUE;
		return value;
	}

	@Override
	public Double getValueInRange(Double value, double min, double max) {
		double lowerValue = (MIN_VALUE < min ? min : MIN_VALUE);
		double higherValue = (MAX_VALUE > max ? max : MAX_VALUE);
		if (value.doubleValue() < lowerValue)
			return lowerValue;
		if (value.doubleValue() > higherValue)
			return higherValue;
		return value;
	}

	@Override
	public boolean isInRange(Double value) {
		return (value >= MIN_VALUE && value <= MAX_VALUE);
	}

	@Override
	public boolean isInRange(Double value, double min, double max) {
				return (value >= Math.max(MIN_VALUE, min) && value <= Math.min(
				MAX_VALUE, max));
	}

	@Override
	public Double getMaxValue() {
		return new Double(MAX_VALUE);
	}

	@Override
	public Double getMinValue() {
		return new Double(MIN_VALUE);
	}

	@Override
	public String getValueAsString(Double value) {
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
	public String formatValue(Double value, String format) {
		DecimalFormat df = new DecimalFormat(format);
		df.setMultiplier(1);
		return df.format(value);
	}

	@Override
	public Double parseValue(String value) throws Exception {
		return Double.parseDouble(value);
	}

	@Override
	public Double parseValue(String value, String format) throws Exception {
		DecimalFormat df = new DecimalFormat(format);
		return df.parse(value).doubleValue();
	}

	@Override
	public int getBmxDataWidth() {
		return 6;
	}

	@Override
	public byte getBmxIndex() {
		return 5;
	}
}

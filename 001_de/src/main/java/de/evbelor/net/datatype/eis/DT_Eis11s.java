/*
 * Encodes a signed 32-bit int as four big-endian bytes and decodes it back, plus the range,
 * double, string and pattern conversions the DataType base class requires. Its limits are the int
 * extremes, so the unbounded range methods return every value unchanged and only the caller's
 * bounds narrow it. getBmxIndex and getBmxDataWidth match DT_Eis11u.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Eis11s extends DataType<Integer> {
	
	/**
	 * These limits cover the full int range.
	 */
	public final static int MIN_VALUE = Integer.MIN_VALUE;
	public final static int MAX_VALUE = Integer.MAX_VALUE;
	
	public DT_Eis11s() {
		super(DATATYPE_EIS11s, "EIS 11s (4 Byte Value)");
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDoubleValue(java.lang.Object)
	 */
	@Override
	public Double getDoubleValue(Integer value) {
		// Every int is exactly representable as a double, so no rounding occurs.
		return value.doubleValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDataValue(java.lang.Double)
	 */
	@Override
	public Integer getDataValue(Double value) {
		// Truncates toward zero and saturates at the int limits: 3e9 gives Integer.MAX_VALUE and
		// NaN gives 0.
		return value.intValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMaxValue()
	 */
	@Override
	public Integer getMaxValue() {
		return MAX_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMinValue()
	 */
	@Override
	public Integer getMinValue() {
		return MIN_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueInRange(java.lang.Object)
	 */
	@Override
	public Integer getValueInRange(Integer value) {
		// With the limits at the int extremes, these branches never fire for a non-null value.
		if (value < MIN_VALUE) {
			return MIN_VALUE;
		}
		
		if (value > MAX_VALUE) {
			return MAX_VALUE;
		}
		
		return value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueInRange(java.lang.Object, double, double)
	 */
	@Override
	public Integer getValueInRange(Integer value, double lowBound, double highBound) {
		// Intersects the caller's bounds with the int range and truncates toward zero: lowBound
		// -10.5 gives tmpMin -10, so -11 returns -10.
		int tmpMin = (int) ((MIN_VALUE < lowBound) ? lowBound : MIN_VALUE);
		int tmpMax = (int) ((MAX_VALUE > highBound) ? highBound : MAX_VALUE);
		
		if (value < tmpMin) {
			return tmpMin;
		}
		
		if (value > tmpMax) {
			return tmpMax;
		}
		
		return value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object)
	 */
	@Override
	public boolean isInRange(Integer value) {
		return (value < MIN_VALUE) || (value > MAX_VALUE) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object, double, double)
	 */
	@Override
	public boolean isInRange(Integer value, double lowBound, double highBound) {
		// The bounds stay doubles here: with lowBound -10.5, -11 fails and -10 passes.
		double tmpMin = (MIN_VALUE < lowBound) ? lowBound : MIN_VALUE;
		double tmpMax = (MAX_VALUE > highBound) ? highBound : MAX_VALUE;
		
		return (value < tmpMin) || (value > tmpMax) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object object) {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getData(java.lang.Object)
	 */
	@Override
	public byte[] getData(Integer value) {
		// Writes the high byte first. Each byte cast keeps only the shifted byte, so the sign bits
		// from >> 24 are dropped, and -2 encodes as FF FF FF FE.
		return new byte[] {
		        (byte) ((value & 0xff000000) >> 24),
		        (byte) ((value & 0x00ff0000) >> 16),
		        (byte) ((value & 0x0000ff00) >> 8),
		        (byte) (value & 0x000000ff)
		};
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getData(java.lang.Object, double, double)
	 */
	@Override
	public byte[] getData(Integer value, double factor, double addend) {
		// Undoes raw * factor + addend before encoding: a value of 25 with addend 5 and factor 2
		// sends 10, truncated toward zero.
		value = (int) ((value - addend) / factor);
		
		return this.getData(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValue(byte[])
	 */
	@Override
	public Integer getValue(byte[] data) {
		int value;
		
		// Each byte is masked so it adds no sign bits. The shift by 24 moves the top byte into bit
		// 31, so FF FF FF FE decodes to -2.
		value = data[3] & 0xff;
		value |= (data[2] & 0xff) << 8;
		value |= (data[1] & 0xff) << 16;
		value |= (data[0] & 0xff) << 24;
		
		return value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueAsString(java.lang.Object)
	 */
	@Override
	public String getValueAsString(Integer value) {
		return value.toString();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValuePostfix()
	 */
	@Override
	public String getValuePostfix() {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValuePrefix()
	 */
	@Override
	public String getValuePrefix() {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getPrintfFormat()
	 */
	@Override
	public String getPrintfFormat() {
		return "%d";
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#formatValue(java.lang.Object, java.lang.String)
	 */
	@Override
	public String formatValue(Integer value, String pattern) {
		// a multiplier of 1 keeps percent patterns from scaling the value by 100
		DecimalFormat formatter = new DecimalFormat(pattern);
		formatter.setMultiplier(1);
		
		return formatter.format(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String)
	 */
	@Override
	public Integer parseValue(String value) throws Exception {
		// Accepts only plain decimal integers within int range; anything else throws
		// NumberFormatException.
		return Integer.parseInt(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String, java.lang.String)
	 */
	@Override
	public Integer parseValue(String value, String pattern) throws Exception {
		try {
			if (pattern == null) {
				// A null pattern returns null before the value string is read.
				return null;
			}
			DecimalFormat formatter = new DecimalFormat(pattern);
			// intValue truncates a fractional parse and wraps an oversized long, so "3000000000"
			// gives -1294967296. A ParseException falls through to Integer.parseInt.
			return formatter.parse(value).intValue();
		}
		catch (ParseException exception) {
			// fall back to plain parsing
		}
		
		return Integer.parseInt(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getBmxIndex()
	 */
	@Override
	public byte getBmxIndex() {
		return 0x0a;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getBmxDataWidth()
	 */
	@Override
	public int getBmxDataWidth() {
		return 8;
	}
}

/*
 * Encodes an integer as one signed byte and decodes it back with sign extension. It also supplies
 * the range, double, string and pattern conversions the DataType base class requires. The limits
 * are -128 to 127: getValueInRange and isInRange enforce them, while getData and parseValue do not
 * check them. getBmxIndex and getBmxDataWidth return the same constants as DT_Eis14s.
 */
package de.evbelor.net.datatype.dpt;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Dpt_6_010 extends DataType<Integer> {
	
	/**
	 * These are the limits of a signed byte, which the range methods read through getMinValue and
	 * getMaxValue.
	 */
	public final static int MIN_VALUE = -128;
	public final static int MAX_VALUE = 127;
	
	public DT_Dpt_6_010() {
		super(DATATYPE_DPT6_010, "DPT 6.010 (1 Byte signed)");
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDoubleValue(java.lang.Object)
	 */
	@Override
	public Double getDoubleValue(Integer value) {
		return value.doubleValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDataValue(java.lang.Double)
	 */
	@Override
	public Integer getDataValue(Double value) {
		// Truncates toward zero without clamping, so 300.7 gives 300, which getValueInRange can
		// then clamp to 127.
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
		// Clamps to the byte range: 200 returns 127 and -300 returns -128.
		if (value < getMinValue()) {
			return getMinValue();
		}
		
		if (value > getMaxValue()) {
			return getMaxValue();
		}
		
		return value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueInRange(java.lang.Object, double, double)
	 */
	@Override
	public Integer getValueInRange(Integer value, double lowBound, double highBound) {
		// The effective limits are the overlap of the type range and the caller's bounds. The int
		// cast truncates, so highBound 99.9 gives tmpMax 99 and a value of 100 returns 99.
		int tmpMin = (int) ((getMinValue() < lowBound) ? lowBound : getMinValue());
		int tmpMax = (int) ((getMaxValue() > highBound) ? highBound : getMaxValue());
		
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
		return (value < getMinValue()) || (value > getMaxValue()) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object, double, double)
	 */
	@Override
	public boolean isInRange(Integer value, double lowBound, double highBound) {
		// The bounds stay doubles here, so highBound 99.9 accepts 99 and rejects 100.
		double tmpMin = (getMinValue() < lowBound) ? lowBound : getMinValue();
		double tmpMax = (getMaxValue() > highBound) ? highBound : getMaxValue();
		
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
		// Keeps only the low eight bits, so -1 becomes 0xFF, and an unclamped 200 becomes 0xC8,
		// which getValue reads back as -56.
		return new byte[] { (byte) (value & 0x00ff) };
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getData(java.lang.Object, double, double)
	 */
	@Override
	public byte[] getData(Integer value, double factor, double addend) {
		// Reverses value = raw * factor + addend before encoding: a value of 25 with addend 5 and
		// factor 2 sends 10, truncated toward zero.
		value = (int) ((value - addend) / factor);
		
		return this.getData(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValue(byte[])
	 */
	@Override
	public Integer getValue(byte[] data) {
		int value;
		
		// Assigning the byte widens it with sign extension, so 0xFF decodes as -1 and 0x7F as 127.
		value = data[0];
		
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
		// There is no range check here: "200" parses as 200, and non-integers throw
		// NumberFormatException.
		return Integer.parseInt(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String, java.lang.String)
	 */
	@Override
	public Integer parseValue(String value, String pattern) throws Exception {
		try {
			// A null pattern returns null before the value string is read.
			if (pattern == null) {
				return null;
			}
			
			DecimalFormat formatter = new DecimalFormat(pattern);
			
			// intValue truncates a fractional parse. Text with no leading number raises
			// ParseException and falls through to Integer.parseInt.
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
		return 0x0b;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getBmxDataWidth()
	 */
	@Override
	public int getBmxDataWidth() {
		return 5;
	}
	
}

/*
 * Encodes an unsigned 16-bit value held in an int as two big-endian bytes and decodes it back
 * without sign. It also supplies the range, double, string and pattern conversions the DataType
 * base class requires. The limits 0 to 65535 are enforced only by getValueInRange and isInRange;
 * getData and parseValue take any int. getBmxIndex and getBmxDataWidth match DT_Eis10s.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Eis10u extends DataType<Integer> {
	
	/**
	 * This is the range of an unsigned 16-bit quantity.
	 */
	public final static int MIN_VALUE = 0;
	public final static int MAX_VALUE = 65535;
	
	public DT_Eis10u() {
		super(DATATYPE_EIS10u, "EIS 10u (2 Byte unsigned Value)");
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
		// Truncates toward zero without clamping, so -0.5 gives 0 and 70000.9 gives 70000.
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
		// Clamps the value: -5 returns 0 and 70000 returns 65535.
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
		// The caller's bounds are intersected with 0..65535 and truncated to int: highBound 1000.9
		// gives tmpMax 1000, so 1001 returns 1000.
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
		// The bounds stay doubles here, so highBound 1000.9 accepts 1000 and rejects 1001.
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
		// Keeps bits 8-15 and 0-7, high byte first: 65535 encodes as FF FF and 258 as 01 02. An
		// unclamped 65536 loses bit 16 and encodes as 00 00.
		return new byte[] {
		        (byte) ((value & 0xff00) >> 8),
		        (byte) (value & 0x00ff)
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
		
		// Masking each byte with 0xff keeps the result unsigned, so FF FF decodes to 65535 rather
		// than -1.
		value = data[1] & 0xff;
		value |= (data[0] & 0xff) << 8;
		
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
		// There is no range check here: "-5" and "70000" both parse unchanged.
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
			
			// intValue truncates a fractional parse. A ParseException, raised when no number
			// starts the text, falls through to Integer.parseInt.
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
		return 0x06;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getBmxDataWidth()
	 */
	@Override
	public int getBmxDataWidth() {
		return 6;
	}
	
}

/*
 * Encodes a Java short as two big-endian bytes and decodes it back, with the range, double, string
 * and pattern conversions the DataType base class requires. The limits are the full short range,
 * so the unbounded range methods pass every value and only the caller's bounds narrow it.
 * getBmxIndex and getBmxDataWidth return the same constants as DT_Eis10u.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Eis10s extends DataType<Short> {
	
	/**
	 * These are boxed Short constants spanning the whole short range; the comparisons below unbox
	 * them.
	 */
	public final static Short MIN_VALUE = -32768;
	public final static Short MAX_VALUE = 32767;
	
	public DT_Eis10s() {
		super(DATATYPE_EIS10s, "EIS 10s (2 Byte Value)");
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDoubleValue(java.lang.Object)
	 */
	@Override
	public Double getDoubleValue(Short value) {
		return new Double(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDataValue(java.lang.Double)
	 */
	@Override
	public Short getDataValue(Double value) {
		// Double.shortValue narrows through int, so 40000.0 wraps to -25536, while 2.9 gives 2.
		return value.shortValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMaxValue()
	 */
	@Override
	public Short getMaxValue() {
		return MAX_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMinValue()
	 */
	@Override
	public Short getMinValue() {
		return MIN_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueInRange(java.lang.Object)
	 */
	@Override
	public Short getValueInRange(Short value) {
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
	public Short getValueInRange(Short value, double lowBound, double highBound) {
		// The bounds are intersected with the short range and cast to short, truncating: lowBound
		// 2.5 gives tmpMin 2, so a value of 1 returns 2.
		short tmpMin = (short) ((MIN_VALUE < lowBound) ? lowBound : MIN_VALUE);
		short tmpMax = (short) ((MAX_VALUE > highBound) ? highBound : MAX_VALUE);
		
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
	public boolean isInRange(Short value) {
		return (value < MIN_VALUE) || (value > MAX_VALUE) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object, double, double)
	 */
	@Override
	public boolean isInRange(Short value, double lowBound, double highBound) {
		// The bounds stay doubles here, so lowBound 2.5 rejects 2 and accepts 3.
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
	public byte[] getData(Short value) {
		// Writes the high byte first. The byte casts keep only the masked bits, so -2 encodes as
		// FF FE and 300 as 01 2C.
		return new byte[] {
		        (byte) ((value & 0xff00) >> 8),
		        (byte) (value & 0x00ff)
		};
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getData(java.lang.Object, double, double)
	 */
	@Override
	public byte[] getData(Short value, double factor, double addend) {
		// Undoes raw * factor + addend before encoding: a value of 25 with addend 5 and factor 2
		// sends 10, truncated toward zero.
		value = (short) ((value - addend) / factor);
		
		return this.getData(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValue(byte[])
	 */
	@Override
	public Short getValue(byte[] data) {
		int value;
		
		// Builds an unsigned 16-bit int from the two bytes, masking each one to stop sign
		// extension. The short cast then restores the sign, so FF FE gives 65534, which becomes
		// -2.
		value = data[1] & 0xff;
		value |= (data[0] & 0xff) << 8;
		
		return (short) value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueAsString(java.lang.Object)
	 */
	@Override
	public String getValueAsString(Short value) {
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
	public String formatValue(Short value, String pattern) {
		// a multiplier of 1 keeps percent patterns from scaling the value by 100
		DecimalFormat formatter = new DecimalFormat(pattern);
		formatter.setMultiplier(1);
		
		return formatter.format(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String)
	 */
	@Override
	public Short parseValue(String value) throws Exception {
		// Only plain decimal integers within -32768..32767 parse; anything else throws
		// NumberFormatException.
		return Short.parseShort(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String, java.lang.String)
	 */
	@Override
	public Short parseValue(String value, String pattern) throws Exception {
		try {
			if (pattern == null) {
				// A null pattern returns null before the value string is read.
				return null;
			}
			
			DecimalFormat formatter = new DecimalFormat(pattern);
			
			// shortValue narrows, so a pattern-parsed 40000 wraps to -25536. A ParseException
			// falls through to Short.parseShort.
			return formatter.parse(value).shortValue();
		}
		catch (ParseException exception) {
			// fall back to plain parsing
		}
		
		return Short.parseShort(value);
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

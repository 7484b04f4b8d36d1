/*
 * Encodes an unsigned 32-bit value held in a long as four big-endian bytes and decodes it back
 * without sign. It also supplies the range, double, string and pattern conversions the DataType
 * base class requires. The limits 0 to 4294967295 are enforced by getValueInRange and isInRange,
 * while getData and parseValue apply no check. getBmxIndex and getBmxDataWidth match DT_Eis11s.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Eis11u extends DataType<Long> {
	
	public final static long MIN_VALUE = 0;
	/**
	 * This is 2^32 - 1, the largest unsigned 32-bit value.
	 */
	public final static long MAX_VALUE = 4294967295L;
	
	public DT_Eis11u() {
		super(DATATYPE_EIS11u, "EIS 11u (4 Byte unsigned Value)");
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDoubleValue(java.lang.Object)
	 */
	@Override
	public Double getDoubleValue(Long value) {
		return value.doubleValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDataValue(java.lang.Double)
	 */
	@Override
	public Long getDataValue(Double value) {
		// Truncates toward zero without clamping, so -1.5 gives -1, which getValueInRange would
		// lift to 0.
		return value.longValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMaxValue()
	 */
	@Override
	public Long getMaxValue() {
		return MAX_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getMinValue()
	 */
	@Override
	public Long getMinValue() {
		return MIN_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueInRange(java.lang.Object)
	 */
	@Override
	public Long getValueInRange(Long value) {
		// Clamps the value: -1 returns 0 and 2^32 returns 4294967295.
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
	public Long getValueInRange(Long value, double lowBound, double highBound) {
		// Intersects the caller's bounds with 0..4294967295 and truncates: highBound 99.9 gives
		// tmpMax 99, so 100 returns 99.
		long tmpMin = (long) ((MIN_VALUE < lowBound) ? lowBound : MIN_VALUE);
		long tmpMax = (long) ((MAX_VALUE > highBound) ? highBound : MAX_VALUE);
		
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
	public boolean isInRange(Long value) {
		return (value < MIN_VALUE) || (value > MAX_VALUE) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object, double, double)
	 */
	@Override
	public boolean isInRange(Long value, double lowBound, double highBound) {
		// The bounds stay doubles here, so highBound 99.9 accepts 99 and rejects 100.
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
	public byte[] getData(Long value) {
		// The int literal 0xff000000 widens to long with its sign, so the first mask also keeps
		// bits above 31. The byte cast still keeps only bits 24-31. So 4294967295 encodes as FF FF
		// FF FF and 258 as 00 00 01 02.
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
	public byte[] getData(Long value, double factor, double addend) {
		// Undoes raw * factor + addend before encoding: a value of 25 with addend 5 and factor 2
		// sends 10, truncated toward zero.
		value = (long) ((value - addend) / factor);
		
		return this.getData(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValue(byte[])
	 */
	@Override
	public Long getValue(byte[] data) {
		long value;
		
		value = data[3] & 0xff;
		// Each byte is cast to long before shifting, so the top byte lands in bit 31 of a long
		// rather than in the int sign bit. As a result, 80 00 00 00 decodes to 2147483648, not to
		// a negative value.
		value |= (long) (data[2] & 0xff) << 8;
		value |= (long) (data[1] & 0xff) << 16;
		value |= (long) (data[0] & 0xff) << 24;
		
		return value;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValueAsString(java.lang.Object)
	 */
	@Override
	public String getValueAsString(Long value) {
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
	public String formatValue(Long value, String pattern) {
		// a multiplier of 1 keeps percent patterns from scaling the value by 100
		DecimalFormat formatter = new DecimalFormat(pattern);
		formatter.setMultiplier(1);
		
		return formatter.format(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String)
	 */
	@Override
	public Long parseValue(String value) throws Exception {
		// There is no range check here: "-1" parses as -1, and any integer within long range is
		// accepted.
		return Long.parseLong(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String, java.lang.String)
	 */
	@Override
	public Long parseValue(String value, String pattern) throws Exception {
		try {
			if (pattern == null) {
				// A null pattern returns null before the value string is read.
				return null;
			}
			
			DecimalFormat formatter = new DecimalFormat(pattern);
			
			// longValue truncates a fractional parse. A ParseException, raised when no number
			// starts the text, falls through to Long.parseLong.
			return formatter.parse(value).longValue();
		}
		catch (ParseException exception) {
			// fall back to plain parsing
		}
		
		return Long.parseLong(value);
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

/*
 * Converts a signed 64-bit value to and from an eight-byte big-endian array, and to and from
 * doubles, strings and DecimalFormat patterns, for the DataType base class. getData writes the
 * high byte first and getValue reads the bytes back in the same order, so the two are inverses.
 * The range checks use the long extremes, so only bounds supplied by the caller can narrow a
 * value.
 */
package de.evbelor.net.datatype.dpt;

import de.evbelor.net.datatype.DataType;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DT_Dpt_29 extends DataType<Long> {
	
	public final static long MIN_VALUE = Long.MIN_VALUE;
	public final static long MAX_VALUE = Long.MAX_VALUE;
	
	public DT_Dpt_29() {
		super(DATATYPE_DPT29, "DPT 29 (8 Byte signed value)");
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDoubleValue(java.lang.Object)
	 */
	@Override
	public Double getDoubleValue(Long value) {
		// Magnitudes above 2^53 round to the nearest double, so 9007199254740993 becomes
		// 9007199254740992.
		return value.doubleValue();
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getDataValue(java.lang.Double)
	 */
	@Override
	public Long getDataValue(Double value) {
		// Double.longValue truncates toward zero and saturates at the long limits: 2.9 gives 2,
		// -2.9 gives -2 and NaN gives 0.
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
		// With the limits at the long extremes, neither branch can fire, so any non-null value
		// comes back unchanged.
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
	public Long getValueInRange(Long value, double lowBound, double highBound) {
		// The caller's bounds are intersected with the type limits and then cast, which truncates
		// toward zero: lowBound 2.5 gives tmpMin 2, so a value of 1 is clamped to 2.
		long tmpMin = (long) ((getMinValue() < lowBound) ? lowBound : getMinValue());
		long tmpMax = (long) ((getMaxValue() > highBound) ? highBound : getMaxValue());
		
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
		return (value < getMinValue()) || (value > getMaxValue()) ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#isInRange(java.lang.Object, double, double)
	 */
	@Override
	public boolean isInRange(Long value, double lowBound, double highBound) {
		// Here the bounds stay doubles, so lowBound 2.5 rejects 2 but accepts 3, unlike the
		// clamping variant.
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
	public byte[] getData(Long value) {
		// Each mask isolates one byte and the shift brings it to the low end. The byte cast keeps
		// only those eight bits, so the sign bits from the arithmetic shift are dropped. For
		// example, -2 encodes as FF FF FF FF FF FF FF FE.
		byte[] dptData = new byte[8];
		
		// most significant byte first
		
		dptData[0] = (byte) ((value & 0xff00000000000000L) >> 56);
		dptData[1] = (byte) ((value & 0x00ff000000000000L) >> 48);
		dptData[2] = (byte) ((value & 0x0000ff0000000000L) >> 40);
		dptData[3] = (byte) ((value & 0x000000ff00000000L) >> 32);
		dptData[4] = (byte) ((value & 0x00000000ff000000L) >> 24);
		dptData[5] = (byte) ((value & 0x0000000000ff0000L) >> 16);
		dptData[6] = (byte) ((value & 0x000000000000ff00L) >> 8);
		dptData[7] = (byte) (value & 0x00000000000000ffL);
		
		return dptData;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getData(java.lang.Object, double, double)
	 */
	@Override
	public byte[] getData(Long value, double factor, double addend) {
		// Undoes a linear scaling before encoding as (value - addend) / factor, truncated by the
		// cast: a value of 25 with addend 5 and factor 2 sends 10.
		value = (long) ((value - addend) / factor);
		
		return this.getData(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getValue(byte[])
	 */
	@Override
	public Long getValue(byte[] data) {
		// Needs at least eight bytes. Masking each byte with 0xffL stops negative bytes from
		// sign-extending, so only the shift by 56 sets the sign, and FF..FE decodes to -2.
		long value;
		
		// most significant byte first
		
		value = (data[7] & 0xffL);
		value |= ((data[6] & 0xffL)) << 8;
		value |= ((data[5] & 0xffL)) << 16;
		value |= ((data[4] & 0xffL)) << 24;
		value |= ((data[3] & 0xffL)) << 32;
		value |= ((data[2] & 0xffL)) << 40;
		value |= ((data[1] & 0xffL)) << 48;
		value |= ((data[0] & 0xffL)) << 56;
		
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
		return "%ld";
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
		return Long.parseLong(value);
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#parseValue(java.lang.String, java.lang.String)
	 */
	@Override
	public Long parseValue(String value, String pattern) throws Exception {
		try {
			// A null pattern returns null before the value string is read.
			if (pattern == null) {
				return null;
			}
			
			DecimalFormat formatter = new DecimalFormat(pattern);
			
			// DecimalFormat.parse stops at the first character it cannot use, so "12abc" yields
			// 12, and longValue truncates a fractional result. A ParseException, thrown when no
			// number starts the text, falls through to plain parsing below.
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
		return 0x0;
	}
	
	/* (non-Javadoc)
	 * @see de.evbelor.net.datatype.DataType#getBmxDataWidth()
	 */
	@Override
	public int getBmxDataWidth() {
		return 12;
	}
	
}

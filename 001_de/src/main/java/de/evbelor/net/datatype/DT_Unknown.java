/*
 * Fallback data type whose value is a plain text string. It turns the text into a double only when
 * the text parses as a number, and it maps text to and from raw bytes at one character per byte.
 * Range checks work on string length rather than on a numeric value, and the GUI min, max and
 * format fields are switched off. The registry in DataType keeps one shared instance under
 * DATATYPE_UNKNOWN.
 */
package de.evbelor.net.datatype;

/**
 * This datatype DT_Unknown does not know how to convert anything to a double
 * value. It is used as default datatype if all o fthe other datatypes do not
 * match the data.
 */
public class DT_Unknown extends DataType<String> {
	/**
	 * Caps the byte form at 15 characters, while the range methods below allow MAX_DATA_LENGTH +
	 * 1, that is 16.
	 */
	public final static int MAX_DATA_LENGTH = 15;

	public DT_Unknown() {
		super(DATATYPE_UNKNOWN, "Unknown");
	}

	@Override
	public Double getDoubleValue(String value) {
		try {
			// Any parse failure yields NaN instead of an exception, including non-numeric text and
			// a null string.
			return Double.parseDouble(value);
		} catch (Exception e) {
		}
		return Double.NaN;
	}

	@Override
	public String getDataValue(Double value) {
		return value.toString();
	}

	@Override
	public boolean getMinEnabled() {
		return false;
	}

	@Override
	public boolean getMaxEnabled() {
		return false;
	}

	@Override
	public boolean getFormatEnabled() {
		return false;
	}

	@Override
	public String getMaxValue() {
		return "";
	}

	@Override
	public String getMinValue() {
		return "";
	}

	@Override
	public String getValueInRange(String value) {
		return value.substring(0, Math.min(value.length(), MAX_DATA_LENGTH + 1));
	}

	@Override
	public String getValueInRange(String value, double from, double to) {
		// Pads with spaces up to length from, then cuts to the smallest of the current length, to
		// and 16; for example "ab" with from 4 and to 10 becomes "ab" followed by two spaces.
		for (int i = value.length(); i < from; i++) {
			value += " ";
		}
		return value.substring(0, (int) Math.min(value.length(), Math.min(to, MAX_DATA_LENGTH + 1)));
	}

	@Override
	public boolean isInRange(String value) {
		return (value.length() <= MAX_DATA_LENGTH + 1);
	}

	@Override
	public boolean isInRange(String value, double from, double to) {
		return ((value.length() >= from) && (value.length() <= to));
	}

	public int compareTo(Object value) {
		return 0;
	}

	@Override
	public byte[] getData(String value) {
		byte[] data = new byte[Math.min(value.length(), MAX_DATA_LENGTH)];
		for (int i = 0; i < data.length; i++) {
			// Keeps only the low 8 bits of each char, so characters above 255 do not survive a
			// round trip through getValue.
			data[i] = (byte) value.charAt(i);
		}
		return data;
	}

	@Override
	public byte[] getData(String value, double from, double to) {
		return getData(value);
	}

	@Override
	public String getValue(byte[] data) {
		StringBuffer sBuf = new StringBuffer();
		for (byte b : data) {
			// Zero bytes are skipped, so zero padding in the raw data does not end up in the
			// string.
			if ((b & 0xFF) != 0) {
				sBuf.append((char) (b & 0xFF));
			}
		}
		return sBuf.toString();
	}

	@Override
	public String getValueAsString(String value) {
		return value;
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
	public String formatValue(String value, String format) {
		return value;
	}

	@Override
	public String parseValue(String s) throws Exception {
		return s;
	}

	@Override
	public String parseValue(String s, String format) throws Exception {
		return s;
	}

	@Override
	public int getBmxDataWidth() {
		return MAX_DATA_LENGTH;
	}
}

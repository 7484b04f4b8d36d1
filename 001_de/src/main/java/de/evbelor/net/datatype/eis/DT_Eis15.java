package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

/**
 * Datatype for EIS 15 string (14 Byte)
 * 
 */
public class DT_Eis15 extends DataType<String> {

	public static final int MAX_DATA_LENGTH = 14;

	public static final String DEFAULT_CHARSET = "ISO-8859-1"; // Latin-1

	public DT_Eis15() {
		super(DATATYPE_EIS15, "EIS 15 (14 Byte Text)");
	}

	@Override
	public Double getDoubleValue(String value) {
		try {
			// Non-numeric or null text yields NaN instead of throwing.
			return Double.parseDouble(value);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	@Override
	public String getDataValue(Double value) {
		return value.toString();
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public byte[] getData(String value) {
		// At most 14 characters are sent. Each char is cast to byte, keeping its low 8 bits, which
		// matches Latin-1 only for U+0000..U+00FF.
		byte[] data = new byte[Math.min(value.length(), MAX_DATA_LENGTH)];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) value.charAt(i);
		return data;
	}

	@Override
	public byte[] getData(String value, double factor, double offset) {
		// Factor and offset have no meaning for text and are ignored.
		return getData(value);
	}

	@Override
	public String getValue(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			// Each byte is read as a Latin-1 code point. Zero bytes are dropped wherever they
			// occur, so zero padding vanishes, and an empty array gives "".
			char value = (char) (b & 0x000000FF);
			if (value != 0)
				sb.append(value);
		}
		return sb.toString();
	}

	@Override
	public String getValueInRange(String value) {
		// This cuts to the 14 characters that getData sends.
		if (value.length() > MAX_DATA_LENGTH)
			value = value.substring(0, MAX_DATA_LENGTH);
		return value;
	}

	@Override
	public String getValueInRange(String value, double min, double max) {
		// Pads with spaces up to min, then cuts to the smaller of max and 14. A fractional max is
		// truncated, so 10.5 keeps 10 characters.
		while (value.length() < min)
			value = value + " ";
		if (value.length() > Math.min(max, MAX_DATA_LENGTH))
			value = value.substring(0, (int) Math.min(max, MAX_DATA_LENGTH));
		return value;
	}

	@Override
	public boolean isInRange(String value) {
		return (value.length() <= MAX_DATA_LENGTH);
	}

	@Override
	public boolean isInRange(String value, double min, double max) {
		// The caller's bounds apply within the 14 characters that getData sends.
		return (value.length() >= min && value.length() <= Math.min(max, MAX_DATA_LENGTH));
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
	public String getPrintfFormat() {
		return "%s";
	}

	@Override
	public boolean getFormatEnabled() {
		return false;
	}

	@Override
	public String formatValue(String value, String format) {
		return value;
	}

	@Override
	public String parseValue(String value) throws Exception {
		return value;
	}

	@Override
	public String parseValue(String value, String format) throws Exception {
		return value;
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
	public String getMaxValue() {
		return "";
	}

	@Override
	public String getMinValue() {
		return "";
	}

	@Override
	public int getBmxDataWidth() {
		return 15;
	}

	@Override
	public byte getBmxIndex() {
		return 12;
	}
}

/*
 * Encodes the time of day from a Calendar as three bytes (hour, minute, second) and rebuilds a
 * Calendar from them. Double conversion uses epoch milliseconds. No limits apply: both isInRange
 * overloads return true, both clamping overloads return the input, min and max are null and
 * disabled, and factor and offset are disabled and ignored by the overload. Text goes through
 * locale-dependent DateFormat or an explicit SimpleDateFormat pattern.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Datatype for EIS 3 time (3 Byte)
 *
 */
public class DT_Eis3 extends DataType<Calendar> {

	public DT_Eis3() {
		super(DATATYPE_EIS3, "EIS 3 (3 Byte Time)");
	}

	@Override
	public Double getDoubleValue(Calendar value) {
		return new Double(value.getTimeInMillis());
	}

	@Override
	public Calendar getDataValue(Double value) {
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis(value.longValue());
		return result;
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public byte[] getData(Calendar value) {
		byte[] data = new byte[3];
		// Date, milliseconds and time zone fields are not sent: 14:05:30 on any day becomes bytes
		// 14, 5, 30.
		data[0] = (byte) value.get(Calendar.HOUR_OF_DAY);
		data[1] = (byte) value.get(Calendar.MINUTE);
		data[2] = (byte) value.get(Calendar.SECOND);
		return data;
	}

	@Override
	public byte[] getData(Calendar value, double factor, double offset) {
		return getData(value);
	}

	@Override
	public Calendar getValue(byte[] data) {
		// Starts from a fixed base date with all time fields zero, so decoded results share the
		// same date part and differ only in their time fields.
		Calendar result = new GregorianCalendar(0, 0, 0, 0, 0, 0);
		// Only the low 5 bits of the first byte count as the hour (0..31), so any higher bits are
		// ignored: 0x8E decodes as hour 14.
		result.set(Calendar.HOUR_OF_DAY, data[0] & 0x1f);
		result.set(Calendar.MINUTE, data[1] & 0xff);
		result.set(Calendar.SECOND, data[2] & 0xff);
		return result;
	}

	@Override
	public Calendar getValueInRange(Calendar value) {
		return value;
	}

	@Override
	public Calendar getValueInRange(Calendar value, double min, double max) {
		return value;
	}

	@Override
	public boolean isInRange(Calendar value) {
		return true;
	}

	@Override
	public boolean isInRange(Calendar value, double min, double max) {
		return true;
	}

	@Override
	public Calendar getMaxValue() {
		return null;
	}

	@Override
	public Calendar getMinValue() {
		return null;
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
	public String getValueAsString(Calendar value) {
		// Uses the default locale's short time style, so the text differs between locales and may
		// omit seconds.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(value.getTime());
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
	public boolean getOffsetEnabled() {
		return false;
	}

	@Override
	public boolean getFactorEnabled() {
		return false;
	}

	@Override
	public String getPrintfFormat() {
		return "%02d:%02d:%02d";
	}

	@Override
	public String formatValue(Calendar value, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(value.getTime());
	}

	@Override
	public Calendar parseValue(String value) throws Exception {
		// The no-argument SimpleDateFormat uses a locale-dependent default pattern that includes a
		// date. Text that does not match it throws ParseException. Any parsed date part is later
		// dropped by getData.
		Calendar result = new GregorianCalendar();
		SimpleDateFormat df = new SimpleDateFormat();

		Date date = df.parse(value);
		result.setTime(date);

		return result;
	}

	@Override
	public Calendar parseValue(String value, String format) throws Exception {
		Calendar result = new GregorianCalendar();
		SimpleDateFormat df = new SimpleDateFormat(format);

		Date date = df.parse(value);
		result.setTime(date);

		return result;
	}

	@Override
	public int getBmxDataWidth() {
		return 7;
	}

	@Override
	public byte getBmxIndex() {
		return 7;
	}
}

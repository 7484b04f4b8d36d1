/*
 * Encodes a calendar date as three bytes (day, month 1..12, two-digit year) and rebuilds a
 * Calendar at midnight, placing the year in the century of the current clock. Double conversion
 * uses epoch milliseconds. No limits apply: range checks pass, clamping returns the input, min and
 * max are null and disabled, and factor and offset are disabled and ignored. Text goes through the
 * locale's short date style or an explicit SimpleDateFormat pattern.
 */
package de.evbelor.net.datatype.eis;

import de.evbelor.net.datatype.DataType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Datatype for EIS 4 date (3 Byte)
 *
 */
public class DT_Eis4 extends DataType<Calendar> {

	public DT_Eis4() {
		super(DATATYPE_EIS4, "EIS 4 (3 Byte Date)");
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
		data[0] = (byte) value.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so adding 1 puts 1..12 on the wire; getValue subtracts the
		// 1 again.
		data[1] = (byte) (value.get(Calendar.MONTH) + 1);
		// Only the year within its century is kept: 2024 is sent as 24.
		data[2] = (byte) (value.get(Calendar.YEAR) % 100);
		return data;
	}

	@Override
	public byte[] getData(Calendar value, double factor, double offset) {
		return getData(value);
	}

	@Override
	public Calendar getValue(byte[] data) {
		Calendar result = new GregorianCalendar();
		// The century comes from the clock at decode time. If the current year is 2024, the
		// century is 2000, and byte 24 decodes to 2024. A date sent as 99 would decode to 2099,
		// not 1999.
		int century = (result.get(Calendar.YEAR) / 100) * 100;
		// Resets every field first so the result holds only the date at midnight. MILLISECOND is
		// cleared separately because the six-argument set leaves it unchanged.
		result.set(0, 0, 0, 0, 0, 0);
		result.set(Calendar.MILLISECOND, 0);
		result.set(Calendar.DAY_OF_MONTH, data[0] & 0xff);
		result.set(Calendar.MONTH, (data[1] & 0xff) - 1);
		// The year is set after the day and month, and the lenient calendar resolves the fields
		// together when they are read. A day such as 31 in a 30-day month therefore rolls into the
		// next month.
		result.set(Calendar.YEAR, century + (data[2] & 0xff));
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
		// Uses the default locale's short date style, so the output format and year width vary by
		// locale.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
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
		return "%02d.%02d.%04d";
	}

	@Override
	public String formatValue(Calendar value, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(value.getTime());
	}

	@Override
	public Calendar parseValue(String value) throws Exception {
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
		return 8;
	}
}

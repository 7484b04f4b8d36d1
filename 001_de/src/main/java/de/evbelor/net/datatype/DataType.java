/*
 * Base class and registry for the value types. Each subclass converts between its typed value T, a
 * raw byte array and a double, and tells the GUI which fields (factor, offset, min, max, format)
 * to show. A static map, filled once at class load, holds one shared instance per registered id.
 * getDataType, getBMXDataType and the typed getters all hand out those same instances.
 * getDoubleValue(byte[], factor, offset) chains the subclass's getValue and getDoubleValue and
 * then applies the scaling.
 */
package de.evbelor.net.datatype;

import de.evbelor.net.datatype.dpt.DT_Dpt_29;
import de.evbelor.net.datatype.dpt.DT_Dpt_6_010;
import de.evbelor.net.datatype.eis.DT_Eis1;
import de.evbelor.net.datatype.eis.DT_Eis10s;
import de.evbelor.net.datatype.eis.DT_Eis10u;
import de.evbelor.net.datatype.eis.DT_Eis11s;
import de.evbelor.net.datatype.eis.DT_Eis11u;
import de.evbelor.net.datatype.eis.DT_Eis14s;
import de.evbelor.net.datatype.eis.DT_Eis14u;
import de.evbelor.net.datatype.eis.DT_Eis15;
import de.evbelor.net.datatype.eis.DT_Eis3;
import de.evbelor.net.datatype.eis.DT_Eis4;
import de.evbelor.net.datatype.eis.DT_Eis5;
import de.evbelor.net.datatype.eis.DT_Eis6;
import de.evbelor.net.datatype.eis.DT_Eis9;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * This abstract class DataType is the super class of all different data types
 * 
 */
public abstract class DataType<T> implements java.lang.Comparable {
	/**
	 * The ids follow a pattern. EIS types are 10000000 plus ten times the EIS number, with a last
	 * digit of 1 for the u variant (EIS10s 10000100, EIS10u 10000101). DPT types are 1000000 plus
	 * 1000 times the main number plus the sub number (DPT6_010 is 1006010).
	 */
	public static final int DATATYPE_UNKNOWN = 0;
	public static final int DATATYPE_URL = 200;
	public static final int DATATYPE_EIS1 = 10000010;
	public static final int DATATYPE_EIS2 = 10000020;
	public static final int DATATYPE_EIS3 = 10000030;
	public static final int DATATYPE_EIS4 = 10000040;
	public static final int DATATYPE_EIS5 = 10000050;
	public static final int DATATYPE_EIS6 = 10000060;
	public static final int DATATYPE_EIS7 = 10000070;
	public static final int DATATYPE_EIS8 = 10000080;
	public static final int DATATYPE_EIS9 = 10000090;
	public static final int DATATYPE_EIS10s = 10000100;
	public static final int DATATYPE_EIS10u = 10000101;
	public static final int DATATYPE_EIS11s = 10000110;
	public static final int DATATYPE_EIS11u = 10000111;
	public static final int DATATYPE_EIS12 = 10000120;
	public static final int DATATYPE_EIS13 = 10000130;
	public static final int DATATYPE_EIS14s = 10000140;
	public static final int DATATYPE_EIS14u = 10000141;
	public static final int DATATYPE_EIS15 = 10000150;
	public static final int DATATYPE_DPT1 = 1001000;
	public static final int DATATYPE_DPT1_001 = 1001001;
	public static final int DATATYPE_DPT1_002 = 1001002;
	public static final int DATATYPE_DPT1_003 = 1001003;
	public static final int DATATYPE_DPT1_006 = 1001006;
	public static final int DATATYPE_DPT1_008 = 1001008;
	public static final int DATATYPE_DPT1_009 = 1001009;
	public static final int DATATYPE_DPT1_100 = 1001100;
	public static final int DATATYPE_DPT2 = 1002000;
	public static final int DATATYPE_DPT3 = 1003000;
	public static final int DATATYPE_DPT4 = 1004000;
	public static final int DATATYPE_DPT5 = 1005000;
	public static final int DATATYPE_DPT6 = 1006000;
	public static final int DATATYPE_DPT6_010 = 1006010;
	public static final int DATATYPE_DPT7 = 1007000;
	public static final int DATATYPE_DPT8 = 1008000;
	public static final int DATATYPE_DPT9 = 1009000;
	public static final int DATATYPE_DPT10 = 1010000;
	public static final int DATATYPE_DPT11 = 1011000;
	public static final int DATATYPE_DPT12 = 1012000;
	public static final int DATATYPE_DPT13 = 1013000;
	public static final int DATATYPE_DPT14 = 1014000;
	public static final int DATATYPE_DPT15 = 1015000;
	public static final int DATATYPE_DPT16_000 = 1016000;
	public static final int DATATYPE_DPT16_001 = 1016001;
	public static final int DATATYPE_DPT29 = 1029000;
	public static final int DATATYPE_DPT29_010 = 1029010;
	public static final int DATATYPE_DPT29_011 = 1029011;
	public static final int DATATYPE_DPT29_012 = 1029012;

	/**
	 * Only the ids put in the static block below are registered; a lookup of any other id, such as
	 * DATATYPE_EIS2 or DATATYPE_DPT9, yields null. In this code the map is written only during
	 * class initialization.
	 */
	private static HashMap<Integer, DataType<?>> DATATYPE_MAP = new HashMap<Integer, DataType<?>>();
	static {
		DATATYPE_MAP.put(DATATYPE_UNKNOWN, new DT_Unknown());
		DATATYPE_MAP.put(DATATYPE_EIS1, new DT_Eis1());
		DATATYPE_MAP.put(DATATYPE_EIS3, new DT_Eis3());
		DATATYPE_MAP.put(DATATYPE_EIS4, new DT_Eis4());
		DATATYPE_MAP.put(DATATYPE_EIS5, new DT_Eis5());
		DATATYPE_MAP.put(DATATYPE_EIS6, new DT_Eis6());
		DATATYPE_MAP.put(DATATYPE_EIS9, new DT_Eis9());
		DATATYPE_MAP.put(DATATYPE_EIS10s, new DT_Eis10s());
		DATATYPE_MAP.put(DATATYPE_EIS10u, new DT_Eis10u());
		DATATYPE_MAP.put(DATATYPE_EIS11s, new DT_Eis11s());
		DATATYPE_MAP.put(DATATYPE_EIS11u, new DT_Eis11u());
		DATATYPE_MAP.put(DATATYPE_EIS14s, new DT_Eis14s());
		DATATYPE_MAP.put(DATATYPE_EIS14u, new DT_Eis14u());
		DATATYPE_MAP.put(DATATYPE_EIS15, new DT_Eis15());

		DATATYPE_MAP.put(DATATYPE_DPT6_010, new DT_Dpt_6_010());
		DATATYPE_MAP.put(DATATYPE_DPT29, new DT_Dpt_29());
	}

	/**
	 * Returns all available datatypes
	 */
	public static final DataType<?>[] getDataTypes() {
		// The array order follows HashMap iteration, which is not sorted by id.
		return DATATYPE_MAP.values().toArray(new DataType[DATATYPE_MAP.size()]);
	}

	/**
	 * Returns the datatype with the given datatype id.
	 */
	public static final DataType<?> getDataType(int dataTypeIndex) {
		// A plain map lookup, so an unregistered id gives null rather than the unknown type,
		// unlike getBMXDataType.
		return DATATYPE_MAP.get(dataTypeIndex);
	}

	/**
	 * Returns the datatype for the BMX index
	 */
	public static final DataType<?> getBMXDataType(int bmxIndex) {
		// Any index outside 1 to 12 falls back to the unknown type, and so do 2 (EIS 8) and 3 (EIS 2)
		// while no type is registered for them.
		switch (bmxIndex) {
		case 1:
			return DATATYPE_MAP.get(DATATYPE_EIS1);
		case 2:
			// getOrDefault keeps these two cases from returning null; the other cases use get and
			// depend on their ids being registered in the static block.
			return DATATYPE_MAP.getOrDefault(DATATYPE_EIS8, DATATYPE_MAP.get(DATATYPE_UNKNOWN));
		case 3:
			return DATATYPE_MAP.getOrDefault(DATATYPE_EIS2, DATATYPE_MAP.get(DATATYPE_UNKNOWN));
		case 4:
			return DATATYPE_MAP.get(DATATYPE_EIS6);
		case 5:
			return DATATYPE_MAP.get(DATATYPE_EIS5);
		case 6:
			return DATATYPE_MAP.get(DATATYPE_EIS10s);
		case 7:
			return DATATYPE_MAP.get(DATATYPE_EIS3);
		case 8:
			return DATATYPE_MAP.get(DATATYPE_EIS4);
		case 9:
			return DATATYPE_MAP.get(DATATYPE_EIS9);
		case 10:
			return DATATYPE_MAP.get(DATATYPE_EIS11s);
		case 11:
			return DATATYPE_MAP.get(DATATYPE_EIS14u);
		case 12:
			return DATATYPE_MAP.get(DATATYPE_EIS15);
		default:
			return DATATYPE_MAP.get(DATATYPE_UNKNOWN);
		}
	}

	/**
	 * Set once by the subclass constructor; DT_Unknown, for example, passes DATATYPE_UNKNOWN, the
	 * same key it is registered under.
	 */
	private int typeIndex;
	private String title;

	/**
	 * Constructor to set title and type of the DataType
	 */
	protected DataType(int typeIndex, String title) {
		this.typeIndex = typeIndex;
		this.title = title;
	}

	public int getTypeIndex() {
		return typeIndex;
	}

	@Override
	public String toString() {
		// Any String conversion of a data type, such as string concatenation, shows its title.
		return title;
	}

	/**
	 * Returns <i>true</i> if the GUI should display a factor field otherwise
	 * <i>false</i>
	 */
	public boolean getFactorEnabled() {
		// All the GUI flags default to true here; subclasses override them to hide fields, as
		// DT_Unknown does for min, max and format.
		return true;
	}

	/**
	 * Returns <i>true</i> if the GUI should display an offset field otherwise
	 * <i>false</i>
	 */
	public boolean getOffsetEnabled() {
		return true;
	}

	/**
	 * Returns <i>true</i> if the GUI should display a minimum value otherwise
	 * <i>false</i>
	 */
	public boolean getMinEnabled() {
		return true;
	}

	/**
	 * Returns <i>true</i> if the GUI should display a maximum value otherwise
	 * <i>false</i>
	 */
	public boolean getMaxEnabled() {
		return true;
	}

	/**
	 * Returns <i>true</i> if the GUI should display a format field otherwise
	 * <i>false</i>
	 */
	public boolean getFormatEnabled() {
		return true;
	}

	/**
	 * Returns the Printf format string
	 */
	public String getPrintfFormat() {
		return "%f";
	}

	/**
	 * Each subclass supplies these conversions. getValue and getData convert between raw bytes and
	 * T, and getDoubleValue and getDataValue convert between T and double. The from and to bounds
	 * of the range methods are interpreted by each subclass; DT_Unknown treats them as string
	 * lengths.
	 */
	public abstract T getMinValue();

	public abstract T getMaxValue();

	public abstract boolean isInRange(T value);

	public abstract boolean isInRange(T value, double from, double to);

	public abstract T getValueInRange(T value);

	public abstract T getValueInRange(T value, double from, double to);

	public abstract byte[] getData(T value);

	public abstract byte[] getData(T value, double from, double to);

	public abstract T getValue(byte[] data);

	public abstract Double getDoubleValue(T value);

	public abstract T getDataValue(Double value);

	public Double getDoubleValue(byte[] data, double factor, double offset) {
		// Scaling comes after decoding: a raw value of 20 with factor 0.5 and offset 1 gives 11. A
		// NaN from getDoubleValue, which DT_Unknown returns for non-numeric text, stays NaN; a
		// null from a subclass would throw on unboxing.
		return getDoubleValue(getValue(data)) * factor + offset;
	}

	/**
	 * Formats the given double value with the given format.
	 */
	public String formatDoubleValue(double value, String format) {
		// A new DecimalFormat is built on each call, and an invalid pattern throws
		// IllegalArgumentException.
		DecimalFormat fn = new DecimalFormat(format);
		// Resets the multiplier that a percent or per-mille pattern sets, so 0.5 with the pattern
		// "0.0%" prints 0.5% rather than 50.0%.
		fn.setMultiplier(1);
		return fn.format(value);
	}

	public abstract String getValueAsString(T value);

	public abstract String getValuePrefix();

	public abstract String getValuePostfix();

	public abstract String formatValue(T value, String format);

	public abstract T parseValue(String s) throws Exception;

	public abstract T parseValue(String s, String format) throws Exception;

	/**
	 * Width of the value in BMX terms; DT_Unknown returns 15, the same cap that its getData
	 * applies.
	 */
	public abstract int getBmxDataWidth();

	public byte getBmxIndex() {
		// Subclasses that do not override this report 0.
		return 0;
	}

	public static final DT_Unknown getUnknown() {
		// Each typed getter casts the shared registry entry, so it relies on its id being
		// registered in the static block; otherwise it returns null, because a cast of null
		// succeeds.
		return (DT_Unknown) DATATYPE_MAP.get(DATATYPE_UNKNOWN);
	}

	public static final DT_Eis1 getEis1() {
		return (DT_Eis1) DATATYPE_MAP.get(DATATYPE_EIS1);
	}

	public static final DT_Eis3 getEis3() {
		return (DT_Eis3) DATATYPE_MAP.get(DATATYPE_EIS3);
	}

	public static final DT_Eis4 getEis4() {
		return (DT_Eis4) DATATYPE_MAP.get(DATATYPE_EIS4);
	}

	public static final DT_Eis5 getEis5() {
		return (DT_Eis5) DATATYPE_MAP.get(DATATYPE_EIS5);
	}

	public static final DT_Eis6 getEis6() {
		return (DT_Eis6) DATATYPE_MAP.get(DATATYPE_EIS6);
	}

	public static final DT_Eis9 getEis9() {
		return (DT_Eis9) DATATYPE_MAP.get(DATATYPE_EIS9);
	}

	public static final DT_Eis10s getEis10s() {
		return (DT_Eis10s) DATATYPE_MAP.get(DATATYPE_EIS10s);
	}

	public static final DT_Eis10u getEis10u() {
		return (DT_Eis10u) DATATYPE_MAP.get(DATATYPE_EIS10u);
	}

	public static final DT_Eis11s getEis11s() {
		return (DT_Eis11s) DATATYPE_MAP.get(DATATYPE_EIS11s);
	}

	public static final DT_Eis11u getEis11u() {
		return (DT_Eis11u) DATATYPE_MAP.get(DATATYPE_EIS11u);
	}

	public static final DT_Eis14s getEis14s() {
		return (DT_Eis14s) DATATYPE_MAP.get(DATATYPE_EIS14s);
	}

	public static final DT_Eis14u getEis14u() {
		return (DT_Eis14u) DATATYPE_MAP.get(DATATYPE_EIS14u);
	}

	public static final DT_Eis15 getEis15() {
		return (DT_Eis15) DATATYPE_MAP.get(DATATYPE_EIS15);
	}

	public static final DT_Dpt_6_010 getDpt6_010() {
		return (DT_Dpt_6_010) DATATYPE_MAP.get(DATATYPE_DPT6_010);
	}

	public static final DT_Dpt_29 getDpt29() {
		return (DT_Dpt_29) DATATYPE_MAP.get(DATATYPE_DPT29);
	}
}

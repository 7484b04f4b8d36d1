/*
 * Checks ESFFactory's reading of the tab-separated ESF text and of the XML ESFx format, and the
 * round trip from ESF through getEsfxData back to data. The shared ESF sample mixes valid
 * three-part and two-part addresses with lines the parser must drop. parse feeds bytes through the
 * stream overload, which accepts both formats, and requires success. The URL test writes files
 * into a temporary folder to check the fallback from a broken ESFx to the ESF, and the result
 * codes for parse errors and a missing file.
 */
package de.evbelor.components.addressfield.esfdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.evbelor.net.bmx.eibaddress2.EIBAddress2;
import de.evbelor.net.bmx.eibaddress2.EIBAddressFormat;
import de.evbelor.net.datatype.DataType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: ESFFactory parses ESF and ESFx and writes ESFx. */
class ESFFactoryTest {
	/**
	 * The first line is the project title; each further line is a dotted group path ending in the
	 * address, then tab-separated title, type text and one more field. Of the eight data lines
	 * three are dropped: a four-part address, a middle group of 9, and a line without tabs. The
	 * "EIS 99" line is kept with an unknown type, giving five elements.
	 */
	static final String ESF = "Project\r\n"
			+ "Light.Ground.1/0/1\tEntrance\tEIS 1 'Switching' (1 Bit)\tLow\r\n"
			+ "Light.Ground.1/0/3\tDimmer\tEIS 6 'Relative value' (8 Bit)\tLow\r\n"
			+ "Light.Upper.1/1/1\tOffice\tEIS 10 'Value' (16 Bit)\tLow\r\n"
			+ "Heat.5/7\tValve\tEIS 11 'Value' (32 Bit)\tLow\r\n"
			+ "Heat.Bad.9/9/9/9\tFour levels\tEIS 1 'Switching' (1 Bit)\tLow\r\n"
			+ "Heat.Bad.1/9/1\tMiddle too large\tEIS 1 'Switching' (1 Bit)\tLow\r\n"
			+ "too few fields\r\n"
			+ "Central.Clock.3/0/1\tTime\tEIS 99\tLow\r\n";

	static ESFData parse(byte[] b) {
		ESFData data = new ESFData();
		assertEquals(ESFFactory.RESULT_SUCCESS, ESFFactory.parseData(new ByteArrayInputStream(b), data));
		return data;
	}

	@Test
	void parsesEsfAndWritesEsfxThatParsesBack() {
		EIBAddressFormat.setAddressFormat(3);
		ESFData esf = parse(ESF.getBytes());
		assertEquals("Project", esf.getTitle());
		// invalid addresses and the short line are left out
		assertEquals(5, esf.getElementCount());
		ESFElement dimmer = esf.getElementByAddress(EIBAddress2.getValidAddress("1/0/3"));
		assertEquals("Dimmer", dimmer.getTitle());
		assertSame(DataType.getEis6(), dimmer.getDataType());
		assertEquals("Light", esf.getMainName(dimmer));
		assertEquals("Ground", esf.getMiddleName(dimmer));
		// The middle name is looked up by main and middle number here; "Upper" comes from the line
		// for 1/1/1.
		assertEquals("Upper", esf.getMiddleName(1, 1));
		// "EIS 1 " does not take "EIS 10" / "EIS 11"; unknown text stays unknown
		assertSame(DataType.getEis10s(), esf.getElementByAddress(EIBAddress2.getValidAddress("1/1/1")).getDataType());
		ESFElement valve = esf.getElementByAddress(EIBAddress2.getValidAddress("5/7"));
		assertSame(DataType.getEis11s(), valve.getDataType());
		assertEquals("Heat", esf.getMainName(valve));
		assertSame(DataType.getUnknown(), esf.getElementByAddress(EIBAddress2.getValidAddress("3/0/1")).getDataType());
		// Main groups 1, 5 and 3 hold elements, so three; main 1 has middle groups 0 and 1, so
		// two.
		assertEquals(3, esf.getFilledMainGroups().length);
		assertEquals(2, esf.getFilledMiddleGroups(1).length);
		// Group 1/0 holds Entrance (1/0/1) and Dimmer (1/0/3); Entrance is expected first.
		assertEquals("Entrance", esf.getElementsInGroup(1, 0)[0].getTitle());

		byte[] esfx = ESFFactory.getEsfxData(esf);
		// The ESFx bytes go through the same stream overload as the ESF text, and it accepts them
		// as well.
		ESFData back = parse(esfx);
		assertEquals(5, back.getElementCount());
		for (ESFElement e : esf.getElements()) {
			// Each original element is found again by its integer address and compared on title,
			// data type identity and both group names.
			ESFElement b = back.getElementByAddress(e.getAddress().getIntAddress());
			assertEquals(e.getTitle(), b.getTitle());
			assertSame(e.getDataType(), b.getDataType());
			assertEquals(esf.getMainName(e), back.getMainName(b));
			assertEquals(esf.getMiddleName(e), back.getMiddleName(b));
		}
	}

	@Test
	void urlParseFallsBackToEsfAndReportsFailures(@TempDir File dir) throws Exception {
		File esf = new File(dir, "data.esf");
		Files.write(esf.toPath(), ESF.getBytes());
		File esfx = new File(dir, "data.esfx");
		ESFData data = new ESFData();
		// no ESFx yet: the ESF is read
		assertEquals(ESFFactory.RESULT_SUCCESS, ESFFactory.parseData(esfx.toURI().toURL(), esf.toURI().toURL(), data));
		assertEquals(5, data.getElementCount());
		// a broken, empty, group-less ESFx or one with a non-numeric index is a parse error, and
		// the ESF is read instead
		for (String broken : new String[] { "<?xml version=\"1.0\"?>\n<esfx><groups>", "",
				"<?xml version=\"1.0\"?>\n<esfx><addresses/></esfx>",
				"<?xml version=\"1.0\"?>\n<esfx><groups><maingroup index=\"x\"/></groups><addresses/></esfx>" }) {
			Files.write(esfx.toPath(), broken.getBytes());
			// A failed parse returns RESULT_PARSE_ERROR and leaves no elements, even though the
			// previous round had filled the same data with five.
			assertEquals(ESFFactory.RESULT_PARSE_ERROR, ESFFactory.parseData(esfx.toURI().toURL(), data));
			assertEquals(0, data.getElementCount());
			assertEquals(ESFFactory.RESULT_SUCCESS, ESFFactory.parseData(esfx.toURI().toURL(), esf.toURI().toURL(), data));
			assertEquals(5, data.getElementCount());
		}
		// A file that does not exist gives RESULT_UNKNOWN, not RESULT_PARSE_ERROR.
		assertEquals(ESFFactory.RESULT_UNKNOWN, ESFFactory.parseData(new File(dir, "none").toURI().toURL(), data));
	}
}

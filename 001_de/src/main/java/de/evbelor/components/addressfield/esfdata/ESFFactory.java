/*
 * Reads group-address lists in two formats, tab-separated ESF text and ESFX XML, into an ESFData,
 * and writes an ESFData back out as ESFX bytes. The URL entry points open a connection and pass
 * the stream to parseData(InputStream), which clears the target, looks at the first line and hands
 * off to parseEsfData (line by line through parseLine) or to parseEsfxData. Results are reported
 * as the RESULT_ int codes rather than as exceptions, and each parser calls fireDataChanged once
 * after filling the data. getEsfxData builds the XML tree from the sorted elements and nests group
 * entries by main and middle group number.
 */
package de.evbelor.components.addressfield.esfdata;

import de.evbelor.net.bmx.eibaddress2.EIBAddress2;
import de.evbelor.net.datatype.DataType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * ESF DataFactory.
 * 
 * Parses ESF and ESFX data and fills an <code>ESFData</code>-Object.
 * 
 * @see ESFData
 * @see ESFElement
 * 
 */
public class ESFFactory
{
	/**
	 * Status codes returned by the parseData overloads; RESULT_UNKNOWN is what the URL variants
	 * return when opening the connection or its stream throws before any parser has run.
	 */
	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FILE_NOT_FOUND = 1;
	public static final int RESULT_IO_ERROR = 2;
	public static final int RESULT_PARSE_ERROR = 3;

	/**
	 * Element and attribute names of the ESFX layout, shared by reader and writer: esfx holds
	 * groups (maingroup, then middlegroup, with index and name attributes) and addresses (address
	 * entries).
	 */
	private static final String ESFX_ROOT = "esfx";
	private static final String ESFX_INDEX = "index";
	private static final String ESFX_GROUPS = "groups";
	private static final String ESFX_MAINGRP = "maingroup";
	private static final String ESFX_MIDDLEGRP = "middlegroup";
	private static final String ESFX_ADDRESSES = "addresses";
	private static final String ESFX_ADDRESS = "address";
	private static final String ESFX_SUBGRP2 = "subgrp2";
	private static final String ESFX_SUBGRP3 = "subgrp3";
	private static final String ESFX_NAME = "name";
	private static final String ESFX_DATATYPE = "datatype";

	/**
	 * Parse esf or esfx Data from an url.
	 */
	public static int parseData(URL esfxUrl, URL esfUrl, ESFData data)
	{
		// The ESFX source is tried first, and the ESF source is used only if that attempt did not
		// return RESULT_SUCCESS. Because parseData(InputStream) clears data first, anything a
		// failed ESFX attempt put in is discarded before the ESF attempt. When both fail, the code
		// returned is the one from the second attempt.
		int res = RESULT_UNKNOWN;
		try
		{
			System.out.println("Loading ESFx-Data: " + esfxUrl);
			URLConnection uc = esfxUrl.openConnection();
			res = parseData(uc.getInputStream(), data);
		}
		catch (IOException e)
		{
		}

		if (res == RESULT_SUCCESS)
		{
			System.out.println("successfully parsed esfx file");
			return RESULT_SUCCESS;
		}

		try
		{
			System.out.println("Loading ESF-Data: " + esfUrl);
			URLConnection uc = esfUrl.openConnection();
			res = parseData(uc.getInputStream(), data);
		}
		catch (IOException e)
		{
		}

		if (res == RESULT_SUCCESS)
		{
			System.out.println("successfully parsed esf file");
			return RESULT_SUCCESS;
		}
		return res;
	}

	/**
	 * Parse esf or esfx Data from an url.
	 */
	public static int parseData(URL url, ESFData data)
	{
		// Returns RESULT_UNKNOWN when opening the connection or its stream throws, and otherwise
		// whatever the stream parser reports.
		int res = RESULT_UNKNOWN;
		try
		{
			URLConnection uc = url.openConnection();
			res = parseData(uc.getInputStream(), data);
		}
		catch (IOException e)
		{
		}
		return res;
	}

	/**
	 * Parse esf or esfx Data from an InputStream
	 */
	public static int parseData(InputStream is, ESFData data)
	{
		// Clearing comes first, so the target is emptied even when parsing fails later on.
		data.clear();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(is));
			// The mark lets the first line be read and then pushed back with reset, so the chosen
			// parser sees the input from its start. BufferedReader may fail to reset once the
			// first line runs past the 2048-character limit, and that failure ends up as
			// RESULT_IO_ERROR.
			in.mark(2048);
			String line = in.readLine();
			// An XML declaration on the first line selects the ESFX parser. Anything else is read
			// as tab-separated ESF, and an empty source is a parse error.
			if (line == null)
			{
				return RESULT_PARSE_ERROR;
			}
			if (line.startsWith("<?xml"))
			{
				in.reset();
				return parseEsfxData(in, data);
			}
			else
			{
				in.reset();
				return parseEsfData(in, data);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return RESULT_IO_ERROR;
		}
		finally
		{
			try
			{
				// The caller's stream is closed here on every path, including the early returns.
				is.close();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Parse esf data from a BufferedReader into an ESFData-Object
	 */
	private static int parseEsfData(BufferedReader in, ESFData data)
	{
		String line;
		try
		{
			// Counting starts at 0 so that parseLine can treat the first line as a possible title.
			// After the loop the count equals the number of lines read.
			int lineNumber = 0;
			while ((line = in.readLine()) != null)
			{
				parseLine(data, line, lineNumber++);
			}
			// Listeners are notified once for the whole file, not once per line.
			data.fireDataChanged();
			System.out.println("Parsed " + lineNumber + " lines of esf data");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return RESULT_IO_ERROR;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e1)
			{
			}
		}
		return RESULT_SUCCESS;
	}

	/**
	 * parses 1 line of an ESF-DataFile Format:
	 * MainName.MiddleName.GroupAddress<tab>Channel
	 * Description<tab>Datatype<tab>Priority
	 * 
	 * The middle name may be omitted (MainName.GroupAddress).
	 * 
	 * @return <code>true</code> if the line contained valid ESFElement data or
	 * is an ESF-Title<br>
	 * <code>false</code> otherwise
	 */
	private static boolean parseLine(ESFData data, String line, int lineNumber)
	{
		// Example: "Main.Middle.X<tab>Hall<tab>EIS 1 switch<tab>Low" gives mainName Main,
		// middleName Middle, address text X for EIBAddress2.getAddress, channel Hall, type EIS 1
		// and priority Low. StringTokenizer skips empty fields, so two adjacent tabs count as one
		// separator and shift the later columns.
		StringTokenizer st = new StringTokenizer(line, "\t");
		boolean valid = true;
		String mainName = null;
		String middleName = null;
		String channel = null;
		String groupAddress = null;

		// With fewer than four fields, the first line becomes the title and any later line is
		// reported and skipped.
		if (st.countTokens() >= 4)
		{
			// GroupAddress
			StringTokenizer addressSt = new StringTokenizer(st.nextToken(), ".");
			// If the first field has neither two nor three dot-separated parts, valid becomes
			// false and no element is built. The remaining fields are still read.
			if (addressSt.countTokens() == 3)
			{
				// 3 Levels
				mainName = addressSt.nextToken();
				middleName = addressSt.nextToken();
				groupAddress = addressSt.nextToken();
			}
			else if (addressSt.countTokens() == 2)
			{
				// 2 levels
				mainName = addressSt.nextToken();
				// A two-part address gets an empty middle name, not null.
				middleName = "";
				groupAddress = addressSt.nextToken();
			}
			else
			{
				valid = false;
			}

			// Channel
			channel = st.nextToken();

			// Datatype
			String datatype = st.nextToken();
			// The trailing space in the short prefixes keeps them apart from the longer ones. For
			// "EIS 10 ..." the sixth character is '0', not a space, so only the "EIS 10" check
			// matches. Any text that is not listed keeps the unknown type.
			DataType dataType = DataType.getUnknown();
			if (datatype.startsWith("EIS 1 ")) dataType = DataType.getEis1();
			if (datatype.startsWith("EIS 3 ")) dataType = DataType.getEis3();
			if (datatype.startsWith("EIS 4 ")) dataType = DataType.getEis4();
			if (datatype.startsWith("EIS 5 ")) dataType = DataType.getEis5();
			if (datatype.startsWith("EIS 6 ")) dataType = DataType.getEis6();
			if (datatype.startsWith("EIS 9 ")) dataType = DataType.getEis9();
			if (datatype.startsWith("EIS 10")) dataType = DataType.getEis10s();
			if (datatype.startsWith("EIS 11")) dataType = DataType.getEis11s();

			if (valid != false)
			{
				try
				{
					// Any exception thrown by the address conversion, the name setters or the
					// priority token is caught below, and the line is reported and returns false.
					// addElement is the last step, so a failure before it leaves the element out
					// of the data.
					ESFElement element = new ESFElement(channel, EIBAddress2.getAddress(groupAddress), dataType);
					data.setMainName(element, mainName, false);
					data.setMiddleName(element, middleName, false);

					// PRIORITY
					element.setPriority(st.nextToken());
					data.addElement(element, false);
				}
				catch (Exception e)
				{
					System.out.println("INVALID LINE (" + lineNumber + "): " + line);
					return false;
				}
			}
		}
		else if (lineNumber != 0)
		{
			System.out.println("Invalid line in ESF-File: " + line);
			return false;
		}
		else
		{
			// A short first line is kept, trimmed, as the title.
			data.setTitle(line.trim());
		}
		return true;
	}

	/**
	 * Parse ESFx-Data from a BufferedReader and store the data in a
	 * <code>ESFData</code>-Object
	 */
	private static int parseEsfxData(BufferedReader in, ESFData data)
	{
		// Main and middle group names are read first, then every address entry. From each address
		// entry only the address attribute, the name text and the datatype index are read, so the
		// group children that getEsfxData writes are ignored here.
		final SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc;
		try
		{
			doc = builder.build(in);

			// JDOM's getChild returns null for a missing groups or addresses element, so the
			// chained call throws a NullPointerException, which is caught below as a parse error.
			List mainGroups = doc.getRootElement().getChild(ESFX_GROUPS).getChildren(ESFX_MAINGRP);

			for (Iterator<Element> mgIter = mainGroups.iterator(); mgIter.hasNext();)
			{
				Element mainGroup = mgIter.next();
				// A missing or non-numeric index throws a runtime exception, a parse error below.
				int mgIndex = Integer.parseInt(mainGroup.getAttributeValue(ESFX_INDEX));
				data.setMainName(mgIndex, mainGroup.getAttributeValue(ESFX_NAME), false);

				List middleGroups = mainGroup.getChildren(ESFX_MIDDLEGRP);
				for (Iterator<Element> middleIter = middleGroups.iterator(); middleIter.hasNext();)
				{
					Element middleGroup = middleIter.next();
					int middleIndex = Integer.parseInt(middleGroup.getAttributeValue(ESFX_INDEX));
					data.setMiddleName(mgIndex, middleIndex, middleGroup.getAttributeValue(ESFX_NAME), false);
				}
			}

			List addresses = doc.getRootElement().getChild(ESFX_ADDRESSES).getChildren(ESFX_ADDRESS);
			for (Iterator<Element> addressIt = addresses.iterator(); addressIt.hasNext();)
			{
				Element addressItem = addressIt.next();

				ESFElement element = new ESFElement();
				element.setAddress(Integer.parseInt(addressItem.getAttributeValue(ESFX_ADDRESS)));
				element.setTitle(addressItem.getChildText(ESFX_NAME));
				// The datatype text is a numeric index, the same value getEsfxData writes from
				// getTypeIndex.
				element.setDataType(DataType.getDataType(Integer.parseInt(addressItem.getChildText(ESFX_DATATYPE))));
				data.addElement(element, false);
			}
			data.fireDataChanged();
			System.out.println("Parsed " + data.getElementCount() + " entries");
		}
		catch (JDOMException e1)
		{
			return RESULT_PARSE_ERROR;
		}
		catch (RuntimeException e1)
		{
			// a missing element or attribute, or one that is no number
			return RESULT_PARSE_ERROR;
		}
		catch (IOException e1)
		{
			return RESULT_IO_ERROR;
		}
		return RESULT_SUCCESS;

	}

	/**
	 * Get Esfx Data for an <code>ESFData</code>-Object as an byte array
	 */
	public static byte[] getEsfxData(ESFData data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Element esfx = new Element(ESFX_ROOT);

		Element groups = new Element(ESFX_GROUPS);
		Element addresses = new Element(ESFX_ADDRESSES);

		esfx.addContent(groups);
		esfx.addContent(addresses);

		// Both indices start at -1, so the first element always opens a new main and middle group
		// entry. The middle index is reset for each new main group, so in 1/3 followed by 2/3 the
		// middle group 3 is still written under main group 2.
		int activeMg = -1;
		int activeMiddleGrp = -1;

		Element activeMainGroup = null;

		ArrayList elements = data.getElements();
		// A group entry is written each time the main or middle number differs from the previous
		// element's, so each group appears once only if the sort puts equal groups next to each
		// other. Example: elements in 1/2, 1/2, 1/3, 2/3 give maingroup 1 with middlegroups 2 and
		// 3, then maingroup 2 with middlegroup 3.
		Collections.sort(elements);

		for (Iterator iter = elements.iterator(); iter.hasNext();)
		{
			ESFElement element = (ESFElement) iter.next();
			if (activeMg != element.getAddress().getMain())
			{
				activeMg = element.getAddress().getMain();
				activeMiddleGrp = -1;
				activeMainGroup = new Element(ESFX_MAINGRP);
				activeMainGroup.setAttribute(ESFX_INDEX, Integer.toString(activeMg));
				activeMainGroup.setAttribute("name", data.getMainName(activeMg));
				groups.addContent(activeMainGroup);
			}

			if (activeMiddleGrp != element.getAddress().getMiddle())
			{
				activeMiddleGrp = element.getAddress().getMiddle();
				Element activeMiddleGroup = new Element(ESFX_MIDDLEGRP);
				activeMiddleGroup.setAttribute(ESFX_INDEX, Integer.toString(activeMiddleGrp));
				activeMiddleGroup.setAttribute("name", data.getMiddleName(activeMg, activeMiddleGrp));
				activeMainGroup.addContent(activeMiddleGroup);
			}

			Element addressElement = new Element(ESFX_ADDRESS);
			// The address attribute holds the integer form that parseEsfxData reads back with
			// Integer.parseInt. The group numbers written as child elements are not read back.
			addressElement.setAttribute("address", Integer.toString(element.getAddress().getIntAddress()));
			addressElement.addContent(new Element(ESFX_MAINGRP).setText(Integer.toString(element.getAddress().getMain())));
			addressElement.addContent(new Element(ESFX_MIDDLEGRP).setText(Integer.toString(element.getAddress().getMiddle())));
			addressElement.addContent(new Element(ESFX_SUBGRP2).setText(Integer.toString(element.getAddress().getSub2())));
			addressElement.addContent(new Element(ESFX_SUBGRP3).setText(Integer.toString(element.getAddress().getSub3())));
			addressElement.addContent(new Element(ESFX_NAME).setText(element.getTitle()));
			addressElement.addContent(new Element(ESFX_DATATYPE).setText(Integer.toString(element.getDataType().getTypeIndex())));
			addresses.addContent(addressElement);
		}
		Document doc = new Document(esfx);
		// The output is indented. An IOException while writing into the byte array is ignored, and
		// whatever was written by then is returned.
		XMLOutputter xml = new XMLOutputter(Format.getPrettyFormat());
		try
		{
			xml.output(doc, baos);
		}
		catch (IOException e)
		{
		}

		return baos.toByteArray();
	}
}

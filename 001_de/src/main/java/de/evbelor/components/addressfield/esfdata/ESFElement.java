/*
 * Holds one group address entry. The empty constructor leaves the address null and the data type
 * at DataType.getUnknown() until the setters fill them. Ordering looks only at the address.
 */
package de.evbelor.components.addressfield.esfdata;

import de.evbelor.net.bmx.eibaddress2.EIBAddress2;
import de.evbelor.net.datatype.DataType;

/**
 * One group address of the ESF data: name, address, data type and priority. Elements sort by
 * their address.
 */
public class ESFElement implements Comparable<ESFElement>
{
	private String title = "";
	private EIBAddress2 address;
	private DataType dataType = DataType.getUnknown();
	private String priority;

	public ESFElement()
	{
	}

	public ESFElement(String title, EIBAddress2 address, DataType dataType)
	{
		this.title = title;
		this.address = address;
		this.dataType = dataType;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public EIBAddress2 getAddress()
	{
		return address;
	}

	public void setAddress(int address)
	{
		this.address = EIBAddress2.getAddress(address);
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public int compareTo(ESFElement element)
	{
		// This element's address must not be null, since compareTo is called on it; title and data
		// type play no part in the order.
		return address.compareTo(element.address);
	}

	public String toString()
	{
		// Returns the title, so anything that displays the element as a string shows its name.
		return title;
	}
}

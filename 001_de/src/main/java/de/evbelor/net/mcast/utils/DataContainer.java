package de.evbelor.net.mcast.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Named values of a datagram part. The getters convert any stored number, since the parsed
 * header keeps some fields as int and an outgoing header as byte.
 */
public class DataContainer {

	private HashMap<String, Object> properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public byte getPropertyByte(String name) {
		return ((Number) properties.get(name)).byteValue();
	}

	public short getPropertyShort(String name) {
		return ((Number) properties.get(name)).shortValue();
	}

	public int getPropertyInteger(String name) {
		return ((Number) properties.get(name)).intValue();
	}

	public String getPropertyString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public byte[] getPropertyByteArray(String name) {
		return (byte[]) properties.get(name);
	}

	/**
	 * The value is a 4-byte array; null if it is none.
	 */
	public InetAddress getInetAddress(String name) {
		try {
			return InetAddress.getByAddress(getPropertyByteArray(name));
		} catch (UnknownHostException e) {
			return null;
		}
	}
}

package de.evbelor.net.mcast.packets.v1;

import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Header of a protocol version 1 datagram: 12 bytes, the version at byte 1, the command at bytes
 * 2-3. The sender's address comes from the packet.
 */
public class DatagramHeader {

	private short command;
	private InetAddress address;

	public DatagramHeader(DatagramPacket packet) {
		byte[] data = packet.getData();
		command = MCastTools.getShort(data, packet.getOffset() + 2);
		address = packet.getAddress();
	}

	public short getCommand() {
		return command;
	}

	public InetAddress getAddress() {
		return address;
	}
}

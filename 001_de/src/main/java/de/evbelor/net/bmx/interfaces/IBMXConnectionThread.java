package de.evbelor.net.bmx.interfaces;

/**
 * Der Thread, der die Socketverbindung einer {@link IBMXConnection} führt.
 */
public interface IBMXConnectionThread {

	public boolean openSocket(String hostname, int port);

	public boolean closeSocket();

	public void sendPacket(byte[] b);
}

package de.evbelor.net.bmx.interfaces;

/**
 * Die Seite einer BMX-Verbindung, die der {@link IBMXConnectionThread} und die Adresstabelle benachrichtigen.
 */
public interface IBMXConnection {

	public boolean openSocket();

	public void parsePacket(byte[] buf, int length);

	public void socketConnectionInterrupted();

	public void socketDisconnectionFailed(Exception e);

	public void sendAddressTableStatus(int addrN, int addrC);

	public void addressTableCompleted();
}

package de.evbelor.net.sftp;

/**
 * Wird vom {@link SftpContainer} benachrichtigt, wenn die SFTP-Verbindung bereit ist.
 */
public interface SftpContainerListener {

	public void sftpConnectionReady();

	public void sftpConnectionUnready();
}

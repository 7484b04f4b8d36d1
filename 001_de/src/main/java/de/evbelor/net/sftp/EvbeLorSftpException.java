package de.evbelor.net.sftp;

/**
 * Die sichere Verbindung zum evbeLor konnte nicht aufgebaut werden.
 */
public class EvbeLorSftpException extends Exception {

	public EvbeLorSftpException(String message) {
		super(message);
	}
}

/*
 * Read access to a public and a private key, and to whether each one is present.
 */
package de.evbelor.net.sftp;

public interface KeyStorageInterface {

	public byte[] getPublicKey();
	public byte[] getPrivateKey();
	public boolean publicAvailable();
	public boolean privateAvailable();
	
}

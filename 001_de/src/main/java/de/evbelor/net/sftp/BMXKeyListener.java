/*
 * Receives the outcome for each key, any failure messages from the request, and finally which keys
 * arrived, together with the storage that holds them.
 */
package de.evbelor.net.sftp;

/**
 * Erhaelt die Ergebnisse der Schluesselanfrage von {@link KeyStorageBMX}.
 */
public interface BMXKeyListener {

	public void privateKeyReceived(boolean success, String reason);

	public void publicKeyReceived(boolean success, String reason);

	public void keyRequestingFailed(String message);

	public void finishedReceivingKeys(boolean privateKeyAvailable, boolean publicKeyAvailable, KeyStorageInterface keyStorage);
}

/*
 * Builds an SftpTransfer from the host, SSH port and user name plus a password and a
 * KeyStorageInterface, and notifies registered listeners when its connection test passes.
 * init(password, keyStorage) uses keys the caller already has. init(passphrase) first fetches both
 * keys over BMX on a new thread and blocks the calling thread in 200 ms steps until the key
 * listener sets isInitiated, then turns any stored error into an EvbeLorSftpException.
 * getFileInterface returns null until an init has created the transfer object.
 */
package de.evbelor.net.sftp;

import java.util.ArrayList;

/**
 * Haelt die SFTP-Verbindung zum evbeLor und baut sie mit den per BMX angeforderten Schluesseln auf.
 */


public class SftpContainer  {
	private SftpTransfer fi=null;
	private String host;
	private int sshPort;
	private int bmxPort;
	private String username;
	/**
	 * Written by the key listener on another thread and polled by init; volatile makes that write
	 * visible to the waiting loop.
	 */
	private volatile boolean isInitiated;
	private volatile String error;
	
	private volatile boolean isReady=false;
	private ArrayList<SftpContainerListener> listeners = new ArrayList<SftpContainerListener>();
	
	
	public SftpContainer(String host, int sshPort, int bmxPort, String username) {
		this.host=host;
		this.sshPort=sshPort;
		this.bmxPort=bmxPort;
		this.username=username;
	}

	
	
	public void addSftpContainerListener(SftpContainerListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeSftpContainerListener(SftpContainerListener listener) {
		this.listeners.remove(listener);
	}
	
	
	private void fireSftpContainerReady() {
		// Listeners are called in the order they were registered.
		for (SftpContainerListener listener : this.listeners) {
			listener.sftpConnectionReady();
		}
	}
	
	
	
	public void init(String password, KeyStorageInterface keyStorage) throws EvbeLorSftpException {
	    isReady=createFileInterface(password, keyStorage);
		if (!isReady) {
			System.out.println("failed connecting ssh");
			throw new EvbeLorSftpException("Unable to establish secure connection to evbeLor. Maybe the given password is wrong or the SSH port ("+sshPort+") is blocked?");
		} else
			fireSftpContainerReady();
	}
	
	public void init(String passphrase) throws EvbeLorSftpException {
		isInitiated=false;
		error=null;
		BMXKeyListener listener = new BMXKeyListener() {			
			@Override
			public void privateKeyReceived(boolean success, String reason) {
			}
			
			@Override
			public void publicKeyReceived(boolean success, String reason) {
			}
			
			@Override
			public void keyRequestingFailed(String message) {
				System.out.println("keyRequestingFailed("+message+")");			    
				isInitiated=true;
				error="Unable to establish a connection to evbeLor. BMX port ("+bmxPort+") or SSH port ("+sshPort+") is closed or evbeLor is offline";
			}
			
			@Override
			public void finishedReceivingKeys(boolean privateKeyAvailable, boolean publicKeyAvailable, KeyStorageInterface keyStorage) {
				// Both keys are required: if either one is missing, only the error is set and no
				// SSH connection is attempted.
				if (privateKeyAvailable && publicKeyAvailable) {			   
				    isReady=createFileInterface(passphrase, keyStorage);
					if (!isReady) {
						System.out.println("failed connecting ssh");
						error="Unable to establish secure connection to evbeLor. Maybe the given password is wrong or the SSH port ("+sshPort+") is blocked?";
					} else
						fireSftpContainerReady();
				} else {
					System.out.println("failed connecting bmx");
					error="Unable to establish secure connection to evbeLor. Maybe the BMX port ("+bmxPort+")is blocked?"; 
				}
				// Set last, after error and isReady, so the waiting loop sees the final error as
				// soon as this becomes true.
				isInitiated=true;
			}
		};
		
		new Thread() {			
			@Override
			public void run() {			
				new KeyStorageBMX(host, bmxPort, "SftpContainer", listener);
			}
		}.start();
		
		// warten bis die Schluesselanfrage abgeschlossen ist
		while(!isInitiated) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
		
		if (error!=null) {
			throw new EvbeLorSftpException(error);
		}
	}

	public boolean isReady() {
		return isReady;
	}

	private boolean createFileInterface(String password, KeyStorageInterface keyStorage) {
		// Each call replaces any earlier transfer object, and the result is that of its connection
		// test.
		fi = new SftpTransfer(host, sshPort, username, password, keyStorage);
		return fi.testConnection();
	}

	public FileInterface getFileInterface() {
		return fi;
	}
	
	
	
}

/*
 * Requests a private and a public key over a BMX connection and decrypts the replies. Construction
 * opens the socket, registers a listener that passes each reply to receiveCrypto, draws a random
 * IV and sends one request per wanted key; a key that is not wanted counts as received at once.
 * receiveCrypto decrypts the key with Blowfish/CFB8, using that IV, and reports each outcome to
 * the BMXKeyListener. Once both received flags are set, it closes the socket and hands this object
 * to finishedReceivingKeys, after which the getters return the keys.
 */
package de.evbelor.net.sftp;

import de.evbelor.net.bmx.BMXConnection;
import de.evbelor.net.bmx.BMXListenerAdapter;
import de.evbelor.net.bmx.BMXPackets;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Klasse zum Request des Verschlüsselungsschlüssels im evbeLor
 *
 */
public class KeyStorageBMX implements KeyStorageInterface {

	private byte[] publicKey     = null;
	private byte[] privateKey    = null;

	/**
	 * "Received" means that key's request is settled, with or without a key, while "Available"
	 * means a key was decrypted.
	 */
	private boolean privateAvailable 	= false;
	private boolean privateReceived 	= false;
	private boolean publicAvailable 	  = false;
	private boolean publicReceived 		= false;

	private BMXKeyListener bmxKeyListener;

	private byte[] iv_idx      = new byte[8];
	private byte[] key_idx     = new byte[8];
	
	private BMXConnection con;
	
	public KeyStorageBMX(String host, int port, String hostname, BMXKeyListener bmxKeyListener, boolean requestPrivate, boolean requestPublic) {
		this.bmxKeyListener = bmxKeyListener;			
		requestCrypto(host, port, hostname, requestPrivate, requestPublic);
	}
	
	public KeyStorageBMX(String host, int port, String hostname, BMXKeyListener bmxKeyListener) {
		this.bmxKeyListener = bmxKeyListener;	
		requestCrypto(host, port, hostname,true, true);
	}

	private void requestCrypto(String host, int port, String hostname, boolean requestPrivate, boolean requestPublic){
		con = new BMXConnection(host, port, "epConfigTool");		
		if (!con.openSocket()) {
			// If the socket does not open, no request is sent and no listener is added, so
			// keyRequestingFailed is the only callback the caller gets.
			bmxKeyListener.keyRequestingFailed("Unable to establish a connection to " + host + " on port " + port);
		} else {
			con.addBMXListener(new BMXListenerAdapter() {
				@Override
				public void getCrypto(byte[] data) {
					receiveCrypto(data);
				};
			});
			
			// zufaelliger IV fuer die Blowfish-Entschluesselung
			new SecureRandom().nextBytes(iv_idx);

			// Requests senden (1 = Privatekey, 2 = Publickey)
			if (requestPrivate) {
				con.sendPacket(BMXPackets.constructBMXCrypto(iv_idx, 1));
			} else {
				privateReceived=true;
			}		
			if (requestPublic) {
				con.sendPacket(BMXPackets.constructBMXCrypto(iv_idx, 2));	
			} else {
				publicReceived=true;
			}
			
		}
	}

	private void finishRequest() {
		con.closeSocket();
	}

	private void receiveCrypto(byte[] data) {
		// Empfaengt die Antwort auf eine BMX_Crypto-Anfrage

        int req_src = (((data[ 7]&0xFF) << 24) | ((data[ 6]&0xFF) << 16) | ((data[ 5]&0xFF) << 8) | (data[ 4]&0xFF) );
        int req_type = (((data[11]&0xFF) << 24) | ((data[10]&0xFF) << 16) | ((data[ 9]&0xFF) << 8) | (data[ 8]&0xFF) );
        int req_length = (((data[15]&0xFF) << 24) | ((data[14]&0xFF) << 16) | ((data[13]&0xFF) << 8) | (data[12]&0xFF) );
        
        if (req_length<=0) {
        	if (req_type==1) {
        		privateReceived = true;
        		bmxKeyListener.privateKeyReceived(false, "No key in evbeLor");        		        		
        	} else {
        		publicReceived = true;
        		bmxKeyListener.publicKeyReceived(false, "No key in evbeLor");        		        		
        	}     	
		} else { 			

			// key_idx aus dem 256-Byte-Block herausziehen
			byte[] block = new byte[256];            
			// Copies the 256 bytes that follow the 16-byte header; eight of them at fixed
			// positions form the Blowfish key.
			System.arraycopy(data, 16, block, 0, 256);

			key_idx[0] = block[234];
			key_idx[1] = block[73];
			key_idx[2] = block[184];
			key_idx[3] = block[32];
			key_idx[4] = block[86];
			key_idx[5] = block[36];
			key_idx[6] = block[252];
			key_idx[7] = block[177];


			// den verschluesselten Schluessel vom Ende der Daten auslesen
			byte[] keyRetA = new byte[req_length];             
			// The encrypted key is the last req_length bytes of the packet. For example, a
			// 1000-byte packet with req_length 400 gives a key starting at offset 600.
			System.arraycopy(data, (data.length - req_length), keyRetA, 0, req_length);

			try {
				Cipher c;
				c = Cipher.getInstance("Blowfish/CFB8/NoPadding");

				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_idx, "Blowfish"), new IvParameterSpec(iv_idx));
				if (req_type==1) {
					privateKey = c.doFinal(keyRetA);
					privateReceived = true;									
					privateAvailable = true;
					bmxKeyListener.privateKeyReceived(true, null);
				} else {
					publicKey = c.doFinal(keyRetA);
					publicReceived = true;									
					publicAvailable = true;
					bmxKeyListener.publicKeyReceived(true, null);
				}
			}   
			catch (Exception ee) { ee.printStackTrace(); }				
		}            
		if (privateReceived && publicReceived) {
			finishRequest();
			bmxKeyListener.finishedReceivingKeys(privateAvailable, publicAvailable, this);
		}
	}
	
	@Override
	public byte[] getPrivateKey() {
		return privateKey;
	}

	@Override
	public byte[] getPublicKey() {
		return publicKey;
	}

	@Override
	public boolean privateAvailable() {
		return privateAvailable;
	}

	@Override
	public boolean publicAvailable() {
		return publicAvailable;
	}
	
}

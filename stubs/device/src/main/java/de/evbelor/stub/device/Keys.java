package de.evbelor.stub.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * STAND-IN: the device's SSH key pair (made once per start) and its hand-out over BMX.
 * Private key: PEM (PKCS#1), AES-128-CBC encrypted with the evbeLor String as OpenSSL does it;
 * public key: an OpenSSH line.
 */
class Keys {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static KeyPair pair;

	static synchronized KeyPair pair() throws Exception {
		if (pair == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			pair = g.generateKeyPair();
		}
		return pair;
	}

	/**
	 * The payload of the answer (key 123) to a BMX crypto request payload (source, type 1 private /
	 * 2 public, IV length, IV; ints little-endian): source, type, key length, a random 256-byte
	 * block whose bytes 234, 73, 184, 32, 86, 36, 252, 177 are the Blowfish key, and the key
	 * Blowfish/CFB8-encrypted with the request's IV.
	 */
	static byte[] cryptoAnswer(Device device, byte[] request) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
		int type = in.getInt(4);
		byte[] iv = Arrays.copyOfRange(request, 12, 12 + in.getInt(8));
		byte[] key = type == 1 ? privatePem(device.sshString)
				: (PublicKeyEntry.toString(pair().getPublic()) + " root@evbelor\n").getBytes("US-ASCII");
		byte[] block = new byte[256];
		RANDOM.nextBytes(block);
		byte[] bf = { block[234], block[73], block[184], block[32], block[86], block[36], block[252], block[177] };
		Cipher c = Cipher.getInstance("Blowfish/CFB8/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bf, "Blowfish"), new IvParameterSpec(iv));
		byte[] encrypted = c.doFinal(key);
		ByteBuffer out = ByteBuffer.allocate(12 + 256 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(0).putInt(type).putInt(encrypted.length).put(block).put(encrypted);
		return out.array();
	}

	private static byte[] privatePem(String passphrase) throws Exception {
		// the PKCS#1 key is the octet string that ends the JDK's PKCS#8 encoding (length at 24-25)
		byte[] p8 = pair().getPrivate().getEncoded();
		byte[] der = Arrays.copyOfRange(p8, 26, 26 + ((p8[24] & 0xFF) << 8 | (p8[25] & 0xFF)));
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		// OpenSSL's EVP_BytesToKey with MD5, salt = first 8 IV bytes; one round gives the 16 key bytes
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(passphrase.getBytes("UTF-8"));
		md5.update(iv, 0, 8);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"), new IvParameterSpec(iv));
		StringBuilder hex = new StringBuilder();
		for (byte b : iv) hex.append(String.format("%02X", b));
		return ("-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nDEK-Info: AES-128-CBC," + hex + "\n\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(c.doFinal(der))
				+ "\n-----END RSA PRIVATE KEY-----\n").getBytes("US-ASCII");
	}
}

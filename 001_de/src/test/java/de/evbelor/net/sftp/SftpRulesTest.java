package de.evbelor.net.sftp;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.stub.device.DeviceProcess;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules the secure connection rests on: the crypto answer, the evbeLor String, lost connections. */
class SftpRulesTest {

	/** A BMX peer in this test: answers the private key request with KEY, the public one with no key. */
	@Test
	void cryptoAnswerIsDecodedAndAMissingKeyIsReported() throws Exception {
		final byte[] key = "-----BEGIN RSA PRIVATE KEY----- test".getBytes();
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						byte[] p = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
						in.readFully(p, 2, p.length - 2);
						if (p[2] == 123) out.write(answer(p[8], Arrays.copyOfRange(p, 16, 24), p[8] == 1 ? key : new byte[0]));
					}
				} catch (Exception e) {
				}
			}
		}.start();
		final List<String> events = new ArrayList<String>();
		final KeyStorageInterface[] storage = new KeyStorageInterface[1];
		new KeyStorageBMX("127.0.0.1", server.getLocalPort(), "test", new BMXKeyListener() {
			public void privateKeyReceived(boolean success, String reason) {
				events.add("private " + success);
			}

			public void publicKeyReceived(boolean success, String reason) {
				events.add("public " + success + " " + reason);
			}

			public void keyRequestingFailed(String message) {
				events.add("failed");
			}

			public void finishedReceivingKeys(boolean priv, boolean pub, KeyStorageInterface keyStorage) {
				events.add("finished " + priv + " " + pub);
				storage[0] = keyStorage;
			}
		});
		for (int i = 0; i < 100 && storage[0] == null; i++) Thread.sleep(50);
		server.close();
		assertEquals(Arrays.asList("private true", "public false No key in evbeLor", "finished true false"), events);
		assertArrayEquals(key, storage[0].getPrivateKey());
		assertFalse(storage[0].publicAvailable());
	}

	/** Payload as the device sends it: source, type, length, 256-byte block holding the Blowfish key, encrypted key. */
	private static byte[] answer(int type, byte[] iv, byte[] key) throws Exception {
		byte[] block = new byte[256];
		for (int i = 0; i < 256; i++) block[i] = (byte) (i * 7);
		byte[] bf = { block[234], block[73], block[184], block[32], block[86], block[36], block[252], block[177] };
		Cipher c = Cipher.getInstance("Blowfish/CFB8/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bf, "Blowfish"), new IvParameterSpec(iv));
		byte[] enc = c.doFinal(key);
		byte[] p = new byte[16 + 256 + enc.length];
		p[0] = (byte) p.length;
		p[1] = (byte) (p.length >> 8);
		p[2] = 123;
		p[8] = (byte) type;
		p[12] = (byte) enc.length;
		System.arraycopy(block, 0, p, 16, 256);
		System.arraycopy(enc, 0, p, 272, enc.length);
		return p;
	}

	@Test
	@ExtendWith(TrustHostKeys.class)
	void wrongStringFailsWithoutReadyThenTheRightOneFiresReady() throws Exception {
		DeviceProcess device = DeviceProcess.start("--ssh-string", "richtig");
		try {
			SftpContainer container = new SftpContainer(device.ip(), 2222, 4711, "root");
			final List<String> events = new ArrayList<String>();
			container.addSftpContainerListener(new SftpContainerListener() {
				public void sftpConnectionReady() {
					events.add("ready");
				}

				public void sftpConnectionUnready() {
					events.add("unready");
				}
			});
			EvbeLorSftpException e = assertThrows(EvbeLorSftpException.class, () -> container.init("falsch"));
			assertTrue(e.getMessage().contains("SSH port (2222)"));
			assertFalse(container.isReady());
			assertEquals(0, events.size());
			container.init("richtig");
			assertTrue(container.isReady());
			assertEquals(Arrays.asList("ready"), events);
		} finally {
			device.stop();
		}
	}

	@Test
	@ExtendWith(TrustHostKeys.class)
	void unreachableBmxAndALostConnectionAreReported() throws Exception {
		DeviceProcess device = DeviceProcess.start();
		SftpContainer container = new SftpContainer(device.ip(), 2222, 4799, "root");
		EvbeLorSftpException e = assertThrows(EvbeLorSftpException.class, () -> container.init("evbelor"));
		assertTrue(e.getMessage().contains("BMX port (4799)"));

		SftpContainer unlocked = new SftpContainer(device.ip(), 2222, 4711, "root");
		unlocked.init("evbelor");
		FileInterface fi = unlocked.getFileInterface();
		assertTrue(fi.sessionIsAlive());
		device.stop();
		for (int i = 0; i < 100 && fi.sessionIsAlive(); i++) Thread.sleep(50);
		assertThrows(NoRouteToHostException.class, () -> fi.getFileList("/"));
	}

	/** The device's host key is checked: an unknown one is asked for (No refuses it), and so is a changed one. */
	@Test
	void unknownAndChangedHostKeysAreAskedFor() throws Exception {
		Path knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
		Files.createDirectories(knownHosts.getParent());
		Files.write(knownHosts, new byte[0]);
		DeviceProcess device = DeviceProcess.start();
		try {
			assertFalse(initAnswering(new SftpContainer(device.ip(), 2222, 4711, "root"), "authenticity of host", JOptionPane.NO_OPTION));
			assertTrue(initAnswering(new SftpContainer(device.ip(), 2222, 4711, "root"), "authenticity of host", JOptionPane.YES_OPTION));
			assertTrue(new String(Files.readAllBytes(knownHosts)).contains("[" + device.ip() + "]:2222"));
			device.stop();
			device = DeviceProcess.start("--ip", device.ip()); // another host key at the same address
			assertFalse(initAnswering(new SftpContainer(device.ip(), 2222, 4711, "root"), "HAS CHANGED", JOptionPane.NO_OPTION));
		} finally {
			device.stop();
		}
	}

	/** Unlocks the container, giving ANSWER to the question that contains TEXT; true when it is ready. */
	private static boolean initAnswering(final SftpContainer container, String text, int answer) throws Exception {
		FutureTask<Boolean> init = new FutureTask<Boolean>(() -> {
			try {
				container.init("evbelor");
			} catch (EvbeLorSftpException e) {
			}
			return container.isReady();
		});
		new Thread(init).start();
		for (int i = 0; i < 200 && !init.isDone(); i++) {
			for (Window w : Window.getWindows())
				for (Object c : w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane().getComponents() : new Object[0])
					if (c instanceof JOptionPane && String.valueOf(((JOptionPane) c).getMessage()).contains(text)) {
						Thread.sleep(300); // until the dialog has handled its showing, which resets the value
						final JOptionPane pane = (JOptionPane) c;
						EventQueue.invokeAndWait(() -> pane.setValue(answer));
						return init.get(30, TimeUnit.SECONDS);
					}
			Thread.sleep(100);
		}
		throw new AssertionError("not asked: " + text);
	}
}

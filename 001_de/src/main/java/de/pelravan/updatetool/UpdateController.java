package de.pelravan.updatetool;

import de.evbelor.components.ssh.SftpUnlockDialog;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.SftpTransfer;
import de.pelravan.updatetool.discovery.Device;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import com.jcraft.jsch.SftpProgressMonitor;

/**
 * Prüft Firmwaredateien und spielt sie auf ein Gerät im Rettungssystem: Upload per SFTP nach
 * /tmp/firmware.bin, danach Kaltstart per Control-Datagramm.
 */
public class UpdateController {
	private static final short OWNER_TYPE = MCastGlobals.BMX_MCAST_TYPE_UPDATE_TOOL1;
	private static final String REMOTE_FILE = "/tmp/firmware.bin";

	private DatagramSocket socket;
	private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

	public UpdateController() throws SocketException {
		socket = new DatagramSocket();
	}

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	/**
	 * Schickt dem Gerät per Unicast den Befehl, seine LEDs zu testen
	 */
	public void startLedTest(Device device) throws IOException {
		sendControl(device, MCastGlobals.BODY_CONTROL_SYSTEM_LEDTEST);
	}

	private void sendControl(Device device, short action) throws IOException {
		InetAddress ip = device.getLastDatagram().getHeader().getInetAddress("hIP");
		byte[] data = EpDatagram.getControlDatagram(OWNER_TYPE, MCastGlobals.BMX_MCAST_CONTROL_TYPE_SYSTEM, action).getBytes();
		socket.send(new DatagramPacket(data, data.length, ip, MulticastThread.DEFAULT_PORT));
	}

	/**
	 * Vergleicht die MD5-Summe der Datei mit dem ersten Wort aus &lt;Datei&gt;.md5
	 * 
	 * @param path Pfad zur Firmwaredatei
	 * @return 1 gültig, 2 stimmt nicht überein, 3 keine .md5-Datei, 4 keine Firmwaredatei,
	 *         5 Prüfsumme nicht erzeugbar
	 */
	public int compareMD5Checksum(String path) {
		File file = new File(path);
		if (!file.isFile())
			return 4;
		File md5File = new File(path + ".md5");
		if (!md5File.isFile())
			return 3;

		String digest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					md.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			digest = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return 5;
		} catch (IOException e) {
			return 5;
		}

		String expected = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(md5File));
			try {
				String line = in.readLine();
				if (line != null && line.trim().length() > 0)
					expected = line.trim().split("\\s+")[0];
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 3;
		}
		return digest.equalsIgnoreCase(expected) ? 1 : 2;
	}

	/**
	 * Liest den Textkopf der Firmwaredatei: die Zeilen bis zur ersten Leerzeile
	 * (type="..." und version="...").
	 * 
	 * @param path Pfad zur Firmwaredatei
	 * @return der Kopf ohne die Leerzeile, null wenn die Datei nicht lesbar ist oder keinen hat
	 */
	public String getTypeAndVersion(String path) {
		byte[] head = new byte[4096];
		int len = 0;
		try {
			InputStream in = new FileInputStream(path);
			try {
				for (int n; len < head.length && (n = in.read(head, len, head.length - len)) > 0;)
					len += n;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		String text = new String(head, 0, len, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\n\n");
		return end > 0 ? text.substring(0, end) : null;
	}

	/**
	 * Spielt die Firmware auf das Gerät und startet es neu. Blockiert bis zum Ende.
	 * 
	 * @param device Gerät im Rettungssystem
	 * @param path Pfad zur Firmwaredatei
	 * @return 1 erfolgreich, 2 falsche Zeichenkette (nicht entsperrt), 3 Datei nicht gefunden,
	 *         0 sonstiger Fehler (über updateError gemeldet)
	 */
	public int startUpdate(Device device, String path) {
		File file = new File(path);
		if (!file.isFile())
			return 3;

		for (UpdateListener l : listeners)
			l.updateConnecting();

		String ip = device.getLastDatagram().getHeader().getInetAddress("hIP").getHostAddress();
		int sshPort = device.getLastDatagram().getBody().getPropertyShort("bPortSsh") & 0xffff;
		int bmxPort = device.getLastDatagram().getBody().getPropertyShort("bPortBmx") & 0xffff;
		SftpContainer container = new SftpContainer(ip, sshPort, bmxPort, "root");
		if (SftpUnlockDialog.open((Component) null, container) != SftpUnlockDialog.UNLOCK_SUCCESS)
			return 2;

		for (UpdateListener l : listeners)
			l.updateTransferring();

		final long size = file.length();
		for (UpdateListener l : listeners)
			l.updateUploadStarted(size);

		SftpTransfer transfer = (SftpTransfer) container.getFileInterface();
		try {
			InputStream in = new FileInputStream(file);
			boolean copied;
			try {
				copied = transfer.copy(in, REMOTE_FILE, new SftpProgressMonitor() {
					private long count = 0;

					public void init(int op, String src, String dest, long max) {
					}

					public boolean count(long n) {
						count += n;
						for (UpdateListener l : listeners)
							l.updateUploadProgress(count, size);
						return true;
					}

					public void end() {
					}
				});
			} finally {
				in.close();
				transfer.closeConnection();
			}
			if (!copied) {
				fireError("Upload of " + REMOTE_FILE + " failed");
				return 0;
			}
		} catch (IOException e) {
			fireError(e.getLocalizedMessage());
			return 0;
		}
		for (UpdateListener l : listeners)
			l.updateUploadFinished();

		try {
			sendControl(device, MCastGlobals.BODY_CONTROL_SYSTEM_COLDSTART);
		} catch (IOException e) {
			fireError(e.getLocalizedMessage());
			return 0;
		}
		for (UpdateListener l : listeners)
			l.updateRebooting();
		return 1;
	}

	private void fireError(String text) {
		for (UpdateListener l : listeners)
			l.updateError(text);
	}
}

package de.evbelor.net.bmx;

import de.evbelor.net.bmx.interfaces.IBMXConnection;
import de.evbelor.net.bmx.interfaces.IBMXConnectionThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Jede im {@link BMXConnection} gespeicherte Verbindung wird über einen nebenläufigen Thread geführt.
 * Dieser ist sorgt sowohl für das parsen der ankommenden als auch für das weiterleiten der abzusendenen Pakete.
 */
public class BMXConnectionThread extends Thread implements IBMXConnectionThread {

	public static final boolean DEBUG = false;

	private IBMXConnection connection;

	private byte[] buf;
	private int usedBufIndex = 0;

	private Socket s;
	private BufferedOutputStream out;
	private BufferedInputStream in;

	private boolean interrupted = false;
	private boolean pongReceived = false;

	private PingPongThread ppt;

	public BMXConnectionThread(IBMXConnection connection) {
		buf = new byte[65536 / 8];
		setName(getClass().getName());

		this.connection = connection;
	}

	@Override
	public boolean openSocket(String hostname, int port) {
		try {
			s = new Socket(hostname, port);
			s.setSoTimeout(BMXConnection.SOCKET_TIMEOUT);

			out = new BufferedOutputStream(s.getOutputStream());

			in = new BufferedInputStream(s.getInputStream());

			start();

			sendPing();

			return true;
		} catch (Exception e) {
			System.out.println("(" + hostname + ":" + port + ") " + e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean closeSocket() {
		try {
			if (s != null && s.isConnected()) {
				interrupted = true;
				ppt.interrupt();
				in.close();
				out.close();

				s.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void reconnect() {
		if (interrupted)
			return;
		interrupted = true;
		closeSocket();

		connection.socketConnectionInterrupted();
	}

	/**
	 * Diese Methode wird vom {@link BMXConnection} aufgerufen um ein Paket über die Verbindung abzusenden<br>
	 * Dabei wird konsequent jedes Paket als Byte Array übergeben
	 */
	@Override
	public void sendPacket(byte[] b) {

		if (out != null)
			try {
				out.write(b);
				out.flush();
			} catch (IOException e) {
				System.out.println("unable to send packet");
				reconnect();
				return;
			}

	}

	/**
	 * Liest fortlaufend vom Socket in den Puffer und zerlegt ihn anhand der Längenangabe
	 * in den ersten zwei Bytes in einzelne Pakete.
	 */
	@Override
	public void run() {
		while (!interrupted) {
			try {
				int read = in.read(buf, usedBufIndex, buf.length - usedBufIndex);
				if (read < 0)
					throw new EOFException("connection closed by the server");
				usedBufIndex += read;
			} catch (SocketException e) {
				if (!interrupted) {
					reconnect();
				}
				interrupt();
			} catch (IOException e) {
				if (!interrupted) {
					reconnect();
				}
				interrupt();
			} catch (IndexOutOfBoundsException e) {
				if (!interrupted) {
					reconnect();
				}
				interrupt();
			}

			boolean valid = true;
			while ((usedBufIndex >= 4) && valid) {
				int msgLength = (buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8);

				if (msgLength < 4 || msgLength > buf.length) {
					// invalid length field, the stream cannot be split into packets any more
					usedBufIndex = 0;
					if (!interrupted) {
						reconnect();
					}
					interrupt();
					break;
				}

				if (msgLength <= usedBufIndex) {
					byte[] msg = new byte[msgLength];
					System.arraycopy(buf, 0, msg, 0, msgLength);
					parsePacket(msg, msgLength);
					usedBufIndex -= msgLength;

					System.arraycopy(buf, msgLength, buf, 0, usedBufIndex);

				} else {
					valid = false; // no more packets to read
				}
			}
		} // End while(!interrupted)
		interrupt();
	}

	private void parsePacket(byte[]buf, int length) {
		// look at packet type. More important packet types are to be filtered here.

		int key = buf[2] | buf[3] << 8;

		switch(key) {
		case(BMXPackets.KEY_PING): //ping Paket
			sendPacket(BMXPackets.constructPongPacket());
			break;
		case(BMXPackets.KEY_PONG): //pong Paket
			pongReceived = true;
			break;
		default:
			// for other packet types
			connection.parsePacket(buf, length);
			break;
		}
	}

	public void noPongReceived() {
		System.out.println(new Date() + " no pong received");
	}

	public void sendPing() {
		// once the socket is closed, no further ping thread is started
		if (interrupted)
			return;
		pongReceived = false;
		ppt = new PingPongThread();
		ppt.start();
	}

	class PingPongThread extends Thread {
		public void run() {
			sendPacket(BMXPackets.constructPingPacket());
			try {
				Thread.sleep(BMXConnection.PING_DELAY);

				if (!pongReceived)
					noPongReceived();
				sendPing();
			} catch (InterruptedException e) {
				interrupt();
			}
		}
	}
}

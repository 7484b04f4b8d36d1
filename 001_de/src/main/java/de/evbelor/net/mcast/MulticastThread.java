/*
 * Multicast transport shared by the application. The constructor opens one socket per
 * non-loopback, multicast-capable interface that has an IPv4 address, and run starts one receiver
 * thread per socket, then a beacon sender. Receivers dispatch on the protocol version byte, parse
 * version 2 datagrams into EpDatagram and pass beacons or JSON to the registered listeners;
 * discover requests are answered with a beacon after a random delay. Interrupting this thread ends
 * its main loop, which interrupts the receivers and closes every socket; the receiver and beacon
 * loops both test this thread's interrupt flag.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v1.DatagramHeader;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.utils.MCastGlobals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class MulticastThread extends Thread {

	public static final int DEFAULT_PORT = 1735;
	public static final String DEFAULT_IP = "239.192.168.27";
	
	private InetAddress inetAddress;
	private int port;
	private ArrayList<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
	private Thread[] listenerThread;
	/**
	 * CopyOnWriteArrayList lets receiver threads iterate while other threads add or remove
	 * listeners, without a ConcurrentModificationException.
	 */
	private List<DatagramListener> listeners = new CopyOnWriteArrayList<DatagramListener>();
	private short ownerType = 0;
	private Thread beaconThread = null;

	public MulticastThread(String ip, int port, short ownerType) {
		this.ownerType = ownerType;
		try {
			this.inetAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.port = port;
		
		//Create MulticastSockets for every available MultiCast-Interface on the System
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements())	{
				NetworkInterface ni = e.nextElement();
				if (!ni.isLoopback() && ni.supportsMulticast()) {
					Enumeration<InetAddress> e2 = ni.getInetAddresses();
					while (e2.hasMoreElements())	{
			            InetAddress ip2 = e2.nextElement();
			            if (ip2 instanceof Inet4Address) {
							// Every socket binds the same port and is tied to its interface; the
							// break keeps one socket per interface even when it has several IPv4
							// addresses.
							MulticastSocket socket = new MulticastSocket(port);
							socket.setNetworkInterface(ni);
							this.sockets.add(socket);
			            	break;
			            }
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * One packet goes out through each socket, so the group is reached on every interface; an
	 * exception is printed and ends the loop, so later sockets send nothing for that call.
	 */
	public void sendBytes(byte[] data) {
		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, this.inetAddress, this.port);
			for (MulticastSocket socket : sockets) {
				socket.send(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same fan-out as the group send, but to a given address and port.
	 */
	public void sendBytes(byte[] data, String destIp, int destPort) {
		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(destIp), destPort);
			for (MulticastSocket socket : sockets) {
				socket.send(packet);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {

		//Start for every Interface a Listener
		listenerThread = new Thread[sockets.size()];		
		for (int i = 0; i < sockets.size(); i++) {
			try {
				listenerThread[i] = new Thread(new MulticastListener(sockets.get(i)), "MulticastSocket_" + sockets.get(i).getNetworkInterface().getDisplayName());
				listenerThread[i].start();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
				
		//Start SenderThread for Advertising this application
		// sleep clears the interrupt flag: it is set again so that the loops below end
		try { Thread.sleep(1000); } catch (InterruptedException e1) { interrupt(); }
		// Beacons start only after the one-second pause, once the receivers have been started.
		startBeacons();
		
		//main loop
		while (!this.isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				interrupt();
			}
		}

		// interrupt listeners; closing its socket ends a receive that blocks
        for (int i = 0; i < listenerThread.length; i++) {
        	// MulticastListener.run tests this outer thread's flag, which is already set here;
        	// after close the failing receive hits continue and the loop exits.
        	listenerThread[i].interrupt();
        	sockets.get(i).close();
        }
				
	}
	
	public void startBeacons() {
		// At most one beacon thread is kept: a live one is interrupted before a new one replaces
		// it.
		if ((beaconThread != null) && beaconThread.isAlive()) stopBeacons();
		
		beaconThread = new Thread(beaconSender);
	    beaconThread.start();
	}
	
	public void stopBeacons() {
		if (beaconThread != null) {
			beaconThread.interrupt();
			beaconThread = null;
		}		
	}
	
	private Runnable beaconSender = new Runnable() {
		@Override
		public void run() {
			 // Sends a beacon at once, then every 30 seconds, until this MulticastThread is
			 // interrupted or the beacon thread is interrupted while sleeping.
			 while (!MulticastThread.this.isInterrupted()) { 
				// send beacon datagram
				MulticastThread.this.sendBytes(EpDatagram.getBeaconDatagram(ownerType).getBytes());
	            
	            try {
					Thread.sleep(30000L);
	            } catch (InterruptedException e) {
		            break;
	            }
				
			}
		}
		
	};
	
	private void gotDatagramV1(DatagramPacket packet) {
		DatagramHeader header = new DatagramHeader(packet);
			
		// Only the beacon command is handled for version 1; the bytes are copied up to the
		// received length because the receiver reuses its buffer for the next packet.
		switch (header.getCommand()) {
			case MCastGlobals.BMX_MCAST_CMD_BEACON: // got Beacon
				gotBeaconV1(new Beacon(header, Arrays.copyOf(packet.getData(), packet.getLength()), MCastGlobals.BMX_MCAST_HEADER_VERSION1));
				break;
		}
		
	}

	private void gotBeaconV1(final Beacon beacon) {
		for (DatagramListener listener : listeners) 
			listener.receivedBeacon(beacon);
	}
	
	/**
	 * Protocol version 2, parsed from a copy of the received bytes only.
	 */
	private void gotDatagramV2(DatagramPacket packet) {
		// The copy trims to the received length and detaches the data from the receive buffer,
		// which the next receive overwrites.
		byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		
		final EpDatagram datagram = new EpDatagram(data, 0);		

		switch (datagram.getHeader().getPropertyShort("hCommand")) {
			case MCastGlobals.BMX_MCAST_CMD_DISCOVER: // got discover	
				// answer discover with a beacon after a random delay between 0 and 3 seconds
				Thread activationThread = new Thread() {
					public void run() {
						try {
							// nextInt(3000) yields a delay from 0 to 2999 ms, drawn anew for each
							// discover.
							Thread.sleep(new Random().nextInt(3000));
						} catch (InterruptedException e) {
							// isInterrupted below checks this activation thread's own flag;
							// setting it again after the catch makes that check skip the send.
							this.interrupt();
						}

						if (! isInterrupted()) {
							// send beacon datagram
							sendBytes(EpDatagram.getBeaconDatagram(ownerType).getBytes());
						}
					};
				};
				activationThread.start();
				
				break;
			case MCastGlobals.BMX_MCAST_CMD_BEACON: // got beacon
				// Beacons are passed on only for the three EP device types; other owner types are
				// dropped.
				switch (datagram.getHeader().getPropertyShort("hType")) {
					case MCastGlobals.BMX_MCAST_TYPE_EP_LAN:
					case MCastGlobals.BMX_MCAST_TYPE_EP_LAN_ISDN:
					case MCastGlobals.BMX_MCAST_TYPE_KNXEASY:
						gotBeaconV2(datagram);
						
						break;
				}
				break;
			case MCastGlobals.BMX_MCAST_CMD_CONTROL: // got control datagram
				break;
			case MCastGlobals.BMX_MCAST_CMD_MESSAGE:
				break;
			// JSON datagrams go to every listener together with the sender's address and port from
			// the packet.
			case 8: // got JSON datagram
				for (DatagramListener listener : listeners)
					listener.receivedJSON(datagram, packet.getAddress(), packet.getPort());
				break;
			default:
				int command = datagram.getHeader().getPropertyShort("hCommand");
				// -11941 is left out of the error output; any other unknown command is printed.
				if (command != -11941)
					System.err.println("got undefined datagram ("+command+")");
				break;		
		}
	}
	
	
	private void gotBeaconV2(final EpDatagram datagram) {
		for (DatagramListener listener : listeners) 
			listener.receivedBeacon(datagram);
	}	
	
	
	public void addListener(DatagramListener l) {
		this.listeners.add(l);
	}
	

	public void removeListener(DatagramListener l) {
		this.listeners.remove(l);		
	}
	
	/**
	 * Receives on one socket until MulticastThread is interrupted; isInterrupted here resolves to
	 * the outer thread, since this class is only a Runnable.
	 */
	class MulticastListener implements Runnable {
		MulticastSocket socket;

		public MulticastListener(MulticastSocket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			//join multicast group
			try {
				socket.joinGroup(inetAddress);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// One 1024-byte packet is reused for every receive; longer datagrams are truncated to
			// 1024 bytes.
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			
			while (! isInterrupted()) {
				try {
					socket.receive(packet);
				} catch (IOException e) {
					System.err.println(e.getMessage());
					// A receive error is printed and the loop re-tests the flag, which is how a
					// closed socket ends it.
					continue;
				}				
		

				
				// Byte 1 is the protocol version, the same position Header reads as hVersion;
				// other versions are ignored.
				switch (packet.getData()[1]) {
					case 0x01: // protoVersion 1
						gotDatagramV1(packet);
						break;
					case 0x02: // protoVersion 2
						gotDatagramV2(packet);
						break;
				}
			}
				
			try {
               
				// Each receiver stops beacons on exit, so the first receiver to end also stops
				// advertising.
				stopBeacons();
                // leave multicast group (a socket closed at shutdown has left it)
                if (!socket.isClosed())
                	socket.leaveGroup(inetAddress);

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
}

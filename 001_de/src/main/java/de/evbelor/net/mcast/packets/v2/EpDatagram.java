package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastGlobals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * One version 2 datagram: a 22-byte header plus a body chosen by hCommand.
 */
public class EpDatagram {
	
	private Header header;
	private EpDatagramBody body;
	private volatile int reachable = MCastGlobals.REACHABLE_UNKNOWN;

	public EpDatagram(byte[] data, int offset) {
		header = new Header(data,offset );
		// Only beacon (2), control (5) and JSON (8) get a body. For any other command the body stays null.
		switch (header.getPropertyShort("hCommand")) {
			case MCastGlobals.BMX_MCAST_CMD_BEACON: // got beacon
				body = new BodyBeaconEP(data, offset + MCastGlobals.HEADER_DATA_LENGTH);
				break;
			case MCastGlobals.BMX_MCAST_CMD_CONTROL: // got control datagram
				body = new BodyControl(data, offset + MCastGlobals.HEADER_DATA_LENGTH); 	
				break;
			case 8: // got JSON datagram
				body = new BodyJSON(data, offset + MCastGlobals.HEADER_DATA_LENGTH);
				break;
		}
	
	}

    public EpDatagram(Header header, EpDatagramBody body) {
		this.header = header;
		this.body = body;
	}

	public Header getHeader() {
		return header;
	}

	public EpDatagramBody getBody() {
		return body;
	}

	@Override
	public String toString() {
		// EvbeLorList uses this text as its duplicate key.
		return body.getDescription();
	}
	
	public static EpDatagram getDatagram(short command, short ownerType, EpDatagramBody body) {
		return new EpDatagram(Header.getInstance(command, ownerType), body);
	}

	public static EpDatagram getDiscoverDatagram(short applicationId) {
		return new EpDatagram(
				Header.getInstance(MCastGlobals.BMX_MCAST_CMD_DISCOVER, applicationId), 
				BodyDiscover.getInstance());
	}
	
	public static EpDatagram getBeaconDatagram(short ownerType) {
		// Only owner types 0x0200 and 0x0040 yield a beacon. Any other value returns null.
		switch (ownerType) {
			case MCastGlobals.BMX_MCAST_TYPE_UPDATE_TOOL1:
				return new EpDatagram(
						Header.getInstance(MCastGlobals.BMX_MCAST_CMD_BEACON, ownerType), 
						BodyBeaconApplication.getInstance());
			case MCastGlobals.BMX_MCAST_TYPE_CONFIG:
				return new EpDatagram(
						Header.getInstance(MCastGlobals.BMX_MCAST_CMD_BEACON, ownerType), 
						BodyBeaconApplication.getInstance());
		}
		return null;
	}
	
public static EpDatagram getConfigDatagram(short applicationId,byte message,String changedString) {
		
		return new EpDatagram(
				Header.getInstance(MCastGlobals.BMX_MCAST_CMD_CONFIG, applicationId), 
				BodyConfig.getInstance(changedString,message));
	
	}

/**
	 * Creates a control datagram for the device
	 * 
	 * @param applicationId  
	 * @param controlType 
	 * @param controlAction
	 * @return EpDatagram a datagram	
	 */

	 public static EpDatagram getControlDatagram(short applicationId,byte controlType, short controlAction) {
		
		return new EpDatagram(
				Header.getInstance(MCastGlobals.BMX_MCAST_CMD_CONTROL, applicationId), 
				BodyControl.getInstance(controlType,controlAction));
	
	 }

	public void testReachable(final ActionListener listener) {
		new Thread() {
			public void run() {
				try {
					// Runs on its own thread with a 5-second timeout. The listener runs on that
					// thread and is not called on IOException, which leaves the state unknown.
					if (header.getInetAddress("hIP").isReachable(5000)) 
						reachable = MCastGlobals.REACHABLE_TRUE; // pingable
					else 
						reachable = MCastGlobals.REACHABLE_FALSE;	// not pingable
					listener.actionPerformed(new ActionEvent(EpDatagram.this, 0, "reachable"));					
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();

	}
	
	public int isReachable() {
		return this.reachable;
	}

	public boolean isInRescueMode() {
		return (body.getPropertyShort("bFlags") & MCastGlobals.BMX_MCAST_FLAG_RESCUE_SYSTEM) > 0;
	}
	
	
	public byte[] getBytes() {
		
		byte [] h = header.getBytes();
		byte [] b = body.getBytes();
		
		// Output is 192 bytes, or header plus body when that is longer. Header and body are
		// copied to the front and the rest stays zero.
		byte [] t = new byte[Math.max(MCastGlobals.BMX_MCAST_MAX_PAYLOAD_VERSION2, h.length + b.length)];
		
		System.arraycopy(h, 0, t, 0, h.length);
		System.arraycopy(b, 0, t, h.length, b.length);
		
		return t;
	}
}

/*
 * Control body: the constructor reads version, type and an action short from a received datagram,
 * and getInstance builds an outgoing one.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.net.mcast.utils.MCastTools;

public class BodyControl extends EpDatagramBody{

	public BodyControl(byte[] data, int offset) {
		setProperty("controlVersion" , data[offset]);
		setProperty("controlType",data[offset+1]);
		setProperty("controlAction",MCastTools.getShort(data, offset+2));

	}
	
	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * The returned object is an anonymous BodyConfig whose getBytes writes the same four-byte
	 * layout the constructor reads: version, type, then the action short at offset 2.
	 */
	public static BodyConfig getInstance(byte controlType,short action) {
		BodyConfig t  = new BodyConfig() {
			
			
			@Override
			public byte[] getBytes() {
				byte[] b = new byte[2+1+1];
				
				b[0] = getPropertyByte("controlVersion");
				b[1] = getPropertyByte("controlType");
				MCastTools.setShort(getPropertyShort("controlAction"), b, 2);
				
								
				return b;
			}
			
			
		};
		t.setProperty("controlVersion", MCastGlobals.BMX_MCAST_CONTROL_VERSION);
		t.setProperty("controlType", controlType);
		t.setProperty("controlAction", action);

	
		return t;
	}
	
	@Override
	public byte[] getBytes() {
		return new byte[0];
	}	

}

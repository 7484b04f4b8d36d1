/*
 * Config body whose base form serializes to nothing; getInstance returns a subclass that writes
 * version, message and changed string.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastGlobals;

public class BodyConfig extends EpDatagramBody{

	@Override
	public String getDescription() {
		return null;
	}

	public static BodyConfig getInstance(String changedString,byte message) {
		BodyConfig t  = new BodyConfig() {
			
			
			@Override
			public byte[] getBytes() {
				byte[] s = getPropertyString("configChangedString").getBytes();
				// The array is the string length plus 4: bytes 0 and 1 hold version and message,
				// the string starts at 2 and the last two bytes stay zero, so "ab" gives six bytes
				// ending in two zeros.
				byte[] b = new byte[3+s.length+1];
				
				b[0] = getPropertyByte("configVersion");
				b[1] = getPropertyByte("configMessage");
				
				System.arraycopy(s, 0, b, 2, s.length);
								
				return b;
			}
			
			
		};
		t.setProperty("configVersion", MCastGlobals.BMX_MCAST_CONFIG_VERSION);
		t.setProperty("configMessage", message);
		t.setProperty("configChangedString", changedString);
	
		return t;
	}
	
	@Override
	public byte[] getBytes() {
		return new byte[0];
	}

}

/*
 * Sends raw telegram bytes and looks up a BMXTelegram by an integer address.
 */
package de.evbelor.net;

import de.evbelor.net.bmx.BMXTelegram;

public interface NetInterface {

	public void sendTelegram(byte[] bTelegram);

	public BMXTelegram getTelegramForAddress(int add);

}

/*
 * Keeps the latest telegram for each 16-bit address in a fixed 65536-slot array. insertTelegram
 * stores the entries, and addressTableCompleted flags the end of the table separately.
 */
package de.evbelor.net.bmx;

import de.evbelor.net.bmx.interfaces.IBMXConnection;

public class BMXAddressTable {
	private IBMXConnection con;

	private BMXTelegram[] status;
	private boolean completed = false;

	public BMXAddressTable(IBMXConnection con) {
		status = new BMXTelegram[65536];
		this.con = con;
	}

	public void insertTelegram(BMXTelegram telegram) {
		if(telegram.getAddress() == 0 && telegram.getDate() == 0) {
			// end marker of the address table, not stored
		} else {
			// A later telegram for the same address overwrites the earlier one. An address outside
			// 0..65535 throws ArrayIndexOutOfBoundsException.
			status[telegram.getAddress()] = telegram;
		}
	}

	public void addressTableCompleted() {
		this.completed = true;
	}

	public BMXTelegram getTelegramForAddress(int intAddress) {
		return status[intAddress];
	}

	public boolean isCompleted() {
		return completed;
	}
}

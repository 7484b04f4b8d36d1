package de.evbelor.net.bmx;

/**
 * Liefert das zuletzt bekannte Telegramm einer Gruppenadresse.
 */
public interface TelegramDeliverer {

	public BMXTelegram getTelegramForAddress(int address);
}

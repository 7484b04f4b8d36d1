package de.pelravan.matrix.exceptions;

/** STAND-IN for the dongle library's exception when no dongle can be read (not the real library). */
public class DPReadException extends DongleProtectException {

	public DPReadException(String message) {
		super(message);
	}
}

package de.pelravan.matrix.exceptions;

/** STAND-IN for the dongle library's base exception (not the real library). */
public class DongleProtectException extends Exception {

	public DongleProtectException(String message) {
		super(message);
	}
}

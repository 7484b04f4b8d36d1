package de.pelravan.matrix.exceptions;

/**
 * STAND-IN for the dongle library's exception when the dongle's contents cannot be parsed (not
 * the real library). getError() gives the error code; 1 means the dongle expired.
 */
public class DPParseException extends DongleProtectException {

	private final int error;

	public DPParseException(String message, int error) {
		super(message);
		this.error = error;
	}

	public int getError() {
		return error;
	}
}

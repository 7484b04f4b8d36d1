package de.pelravan.matrix;

import de.pelravan.matrix.exceptions.DPReadException;
import de.pelravan.matrix.exceptions.DongleProtectException;

/**
 * STAND-IN for the dongle library's DongleProtect (not the real library). There is no dongle
 * here and none is ever found: init and getProperty always fail with a DPReadException, so no
 * licence property is ever granted.
 */
public class DongleProtect {

	/** Looks for the dongle; there is none, so this always fails. */
	public void init(String key) throws DongleProtectException {
		throw new DPReadException("no dongle found");
	}

	/** Reads licence property (product, feature) from the dongle; without a dongle this always fails. */
	public boolean getProperty(int product, int feature) throws DongleProtectException {
		throw new DPReadException("no dongle found");
	}
}

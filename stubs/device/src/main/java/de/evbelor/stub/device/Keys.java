package de.evbelor.stub.device;

/** The device's SSH key pair and its hand-out over BMX (to be written). */
class Keys {
	/** The payload of the answer (key 123) to a BMX crypto request payload, or null. */
	static byte[] cryptoAnswer(Device device, byte[] request) throws Exception {
		return null;
	}
}

package de.evbelor.stub.device;

/** The device stand-in's part for ... (to be written). */
class Multicast {
	private final Device device;

	Multicast(Device device) {
		this.device = device;
	}

	void start() throws Exception {
	}
}

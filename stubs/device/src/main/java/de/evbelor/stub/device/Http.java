package de.evbelor.stub.device;

/** The device stand-in's part for ... (to be written). */
class Http {
	private final Device device;

	Http(Device device) {
		this.device = device;
	}

	void start() throws Exception {
	}
}

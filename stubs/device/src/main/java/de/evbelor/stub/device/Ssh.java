package de.evbelor.stub.device;

/** The device stand-in's part for ... (to be written). */
class Ssh {
	private final Device device;

	Ssh(Device device) {
		this.device = device;
	}

	void start() throws Exception {
	}
}

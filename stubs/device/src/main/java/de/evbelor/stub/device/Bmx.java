package de.evbelor.stub.device;

/** The device stand-in's part for ... (to be written). */
class Bmx {
	private final Device device;

	Bmx(Device device) {
		this.device = device;
	}

	void start() throws Exception {
	}
}

package de.evbelor.stub.device;

/** Fills the data folder from the seed files in stubs/device (to be written). */
class Seeds {
	static void install(Device device) throws Exception {
	}
}

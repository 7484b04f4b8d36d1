package de.evbelor.stub.device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the device STAND-IN: fills the data folder from the seed files (resources under seed/)
 * that are not there yet, so that changes (a saved users.xml, an uploaded data.esf) survive a
 * restart on the same folder. The backup description backup.xml is zipped at every start into
 * config/backup.xml.zip, as the device keeps it.
 */
class Seeds {
	static void install(Device device) throws Exception {
		copy(device, "users.xml", "home/bt1/config/users.xml");
		copy(device, "data.esf", "home/bt1/htdocs/config/data.esf");
		copy(device, "project/project.xml", "home/bt1/project/project.xml");
		copy(device, "project/pages/start.xml", "home/bt1/project/pages/start.xml");

		File zip = new File(device.data, "config/backup.xml.zip");
		zip.getParentFile().mkdirs();
		try (InputStream in = open("backup.xml"); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("backup.xml"));
			in.transferTo(out);
			out.closeEntry();
		}
	}

	private static void copy(Device device, String seed, String path) throws Exception {
		File target = new File(device.data, path);
		if (target.exists())
			return;
		target.getParentFile().mkdirs();
		try (InputStream in = open(seed); OutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}

	private static InputStream open(String seed) throws FileNotFoundException {
		InputStream in = Seeds.class.getResourceAsStream("/seed/" + seed);
		if (in == null)
			throw new FileNotFoundException("seed/" + seed);
		return in;
	}
}

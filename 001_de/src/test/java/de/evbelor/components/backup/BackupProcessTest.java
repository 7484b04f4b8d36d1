/*
 * Runs BackupProcess against one device process shared by all tests. The device is started in
 * @BeforeAll with firmware 3.1.7 and reached through an unlocked SFTP container whose SSH and BMX
 * ports come from HostInformation. backup starts a run with a mask and waits on the listener's
 * latch. It then decrypts the zip's data and index.xml entries with the class's private getCipher,
 * obtained by reflection, unpacks the inner zip into a map and returns the parsed index. The
 * listener writes each callback into events, so a test compares the whole call order as one
 * string. The latch is one-shot and is replaced when a test needs a second run.
 */
package de.evbelor.components.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.net.HostInformation;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.TrustHostKeys;
import de.evbelor.stub.device.DeviceProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: a backup of what the device's backup.xml.zip lists, into an encrypted local zip. The
 * stand-in's backup.xml: Users (mask 1: users.xml, data.esf not to back up), Addresses (mask 2:
 * data.esf, data.esfx missing), Project (mask 6: the folder home/bt1/project recursively, htdocs
 * not to back up).
 */
@ExtendWith(TrustHostKeys.class)
class BackupProcessTest {
	@TempDir
	static File dir;
	static DeviceProcess device;
	static SftpContainer container;
	static HostInformation hi;

	@BeforeAll
	static void start() throws Exception {
		device = DeviceProcess.start("--data", new File(dir, "device").getPath(), "--version", "3.1.7");
		hi = new HostInformation(device.ip(), 8080);
		container = new SftpContainer(device.ip(), hi.getSshPort(), hi.getBmxTcpPort(), "root");
		container.init("evbelor");
	}

	@AfterAll
	static void stop() throws Exception {
		container.getFileInterface().closeConnection();
		device.stop();
	}

	final StringBuffer events = new StringBuffer();
	/**
	 * Not final, so a test can swap in a fresh latch for a second run; JUnit's default of one
	 * instance per test method gives each test its own events and latch.
	 */
	CountDownLatch finished = new CountDownLatch(1);
	final BackupProcessListener listener = new BackupProcessListener() {
		public void backupStarted() { events.append("started;"); }
		// Both the finished and the failed callback count the latch down; the others only record
		// events.
		public void backupFinished() { events.append("finished"); finished.countDown(); }
		public void backupFailed(int error) { events.append("failed " + error + ";"); finished.countDown(); }
		public void backupGroupChanged(String groupName, int filesInGroup) { events.append(groupName + " " + filesInGroup + ";"); }
		public void backupGroupIncrement() { events.append("+;"); }
	};

	/** Runs a backup with this mask; returns index.xml and the files in data, both decrypted. */
	Element backup(int mask, Map<String, byte[]> files) throws Exception {
		BackupProcess bp = new BackupProcess(hi, container.getFileInterface(), listener);
		File zipFile = new File(dir, "local/backup" + mask + ".zip");
		// The outcome is known only through the listener, so the test waits up to 30 s for a
		// finished or failed callback.
		bp.startBackup(mask, zipFile);
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// the code's own cipher
		Method getCipher = BackupProcess.class.getDeclaredMethod("getCipher", int.class);
		getCipher.setAccessible(true);
		ZipFile zip = new ZipFile(zipFile);
		// Each entry is decrypted with a new cipher taken from getCipher in DECRYPT_MODE.
		byte[] data = ((Cipher) getCipher.invoke(bp, Cipher.DECRYPT_MODE)).update(zip.getInputStream(zip.getEntry("data")).readAllBytes());
		byte[] index = ((Cipher) getCipher.invoke(bp, Cipher.DECRYPT_MODE)).update(zip.getInputStream(zip.getEntry("index.xml")).readAllBytes());
		zip.close();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		// Inner zip entries are keyed by name; the expected paths show these are the device's
		// absolute file paths.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			files.put(e.getName(), b.toByteArray());
		}
		return new SAXBuilder().build(new ByteArrayInputStream(index)).getRootElement();
	}

	/**
	 * Maps a device path to the same file in the device's data folder, for a byte-by-byte
	 * comparison with the backup.
	 */
	byte[] onDevice(String path) throws Exception {
		return Files.readAllBytes(new File(dir, "device" + path).toPath());
	}

	@Test
	void backsUpTheListedFilesByCategory() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Mask 7 holds every bit of 1, 2 and 6, so all three categories are taken. That gives four
		// files: data.esf is excluded from Users, the missing data.esfx is left out, and htdocs is
		// excluded from Project.
		Element index = backup(7, files);
		assertEquals("epBackup", index.getName());
		assertEquals("2", index.getAttributeValue("version"));
		assertEquals("3.1.7", index.getAttributeValue("ep_version"));
		assertEquals("7", index.getAttributeValue("mask"));
		assertEquals("4", index.getAttributeValue("fileCount"));
		List<Element> categories = index.getChildren("category");
		assertEquals(3, categories.size());
		String[][] expected = { { "Users", "/home/bt1/config/users.xml" }, { "Addresses", "/home/bt1/htdocs/config/data.esf" },
				{ "Project", "/home/bt1/project/pages/start.xml", "/home/bt1/project/project.xml" } };
		for (int c = 0; c < expected.length; c++) {
			Element category = categories.get(c);
			assertEquals(expected[c][0], category.getAttributeValue("title"));
			List<Element> listed = category.getChildren("file");
			assertEquals(Integer.toString(expected[c].length - 1), category.getAttributeValue("fileCount"));
			assertEquals(expected[c].length - 1, listed.size());
			for (int f = 1; f < expected[c].length; f++) {
				assertEquals(expected[c][f], listed.get(f - 1).getAttributeValue("filename"));
				assertArrayEquals(onDevice(expected[c][f]), files.get(expected[c][f]));
			}
		}
		assertEquals(4, files.size());
		// For each category the group name and its file count come first, then one "+" per file,
		// with "finished" last.
		assertEquals("started;Users 1;+;Addresses 1;+;Project 2;+;+;finished", events.toString());
	}

	@Test
	void maskTakesOnlyCategoriesWhoseBitsItHoldsAll() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// 5 holds Users (1), not Addresses (2) nor Project (6, though it shares bit 4)
		Element index = backup(5, files);
		List<Element> categories = index.getChildren("category");
		assertEquals(1, categories.size());
		assertEquals("Users", categories.get(0).getAttributeValue("title"));
		// The index's total fileCount covers only the taken category's single file.
		assertEquals("1", index.getAttributeValue("fileCount"));
		assertEquals(1, files.size());
	}

	@Test
	void anUnwritableFileOrNoDescriptionIsAFailure() throws Exception {
		// a folder stands where the backup should be written
		File folder = new File(dir, "local/folder.zip");
		folder.mkdirs();
		// This run handles the Users file and then fails with code 2, as the expected trace below
		// shows.
		new BackupProcess(hi, container.getFileInterface(), listener).startBackup(1, folder);
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// the device holds no backup description
		File description = new File(dir, "device" + BackupProcess.FILE_BACKUP), aside = new File(dir, "aside.zip");
		// The description is moved aside and put back in finally, so the shared device still has
		// it for later tests.
		assertTrue(description.renameTo(aside));
		try {
			// The first latch has already reached zero, so a new one is needed to wait for the
			// second run.
			finished = new CountDownLatch(1);
			new BackupProcess(hi, container.getFileInterface(), listener).startBackup(1, new File(dir, "local/none.zip"));
			assertTrue(finished.await(30, TimeUnit.SECONDS));
		} finally {
			aside.renameTo(description);
		}
		// Without a description the run fails with code 1 straight after starting, before any
		// category is reported.
		assertEquals("started;Users 1;+;failed 2;started;failed 1;", events.toString());
	}
}

/*
 * Exercises the FileInterface from an SftpContainer against a device process whose data folder is
 * a JUnit temporary directory, so each remote operation can be checked both through the interface
 * and on the local disk. One test takes a single connection through writing, reading, copying,
 * listing, renaming, reconnecting after closeConnection, setting permissions and owners, and
 * removing a tree. Each step relies on files left by the ones before it, so the order of the
 * assertions matters. TrustHostKeys answers the host key dialogs during the run.
 */
package de.evbelor.net.sftp;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.stub.device.DeviceProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: the unlocked FileInterface on the device stand-in's data folder. */
@ExtendWith(TrustHostKeys.class)
class SftpTransferTest {
	@TempDir
	File data;

	@Test
	void writeReadCopyListRenameRemoveAndPermissions() throws Exception {
		// Started before the try, so the finally block only stops a process that was actually
		// started.
		DeviceProcess device = DeviceProcess.start("--data", data.getPath());
		try {
			SftpContainer container = new SftpContainer(device.ip(), 2222, 4711, "root");
			container.init("evbelor");
			FileInterface fi = container.getFileInterface();
			fi.writeToFile("top.txt", "null".getBytes()); // a name without a folder
			assertTrue(new File(data, "top.txt").exists());

			fi.writeToFile("/work/a/one.txt", "eins".getBytes());
			assertEquals("eins", new String(Files.readAllBytes(new File(data, "work/a/one.txt").toPath())));
			assertEquals("eins", new String(fi.readFromFile("/work/a/one.txt", true).readAllBytes()));
			// With the flag false, a missing file gives null and not an exception.
			assertNull(fi.readFromFile("/work/a/none.txt", false));

			assertTrue(fi.copy(new ByteArrayInputStream("zwei".getBytes()), "/work/b/two.txt"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(fi.copy("/work/b/two.txt", out));
			assertEquals("zwei", out.toString());

			// The listings give full paths in no fixed order, so sorted puts them in a stable
			// order before comparing.
			assertEquals(Arrays.asList("/work/a", "/work/b"), sorted(fi.getDirectoryList("/work")));
			assertEquals(Arrays.asList("/work/a/one.txt"), sorted(fi.getFileList("/work/a")));
			// getEntryList gives the same two folders because /work holds no plain files here;
			// top.txt lies in the root.
			assertEquals(Arrays.asList("/work/a", "/work/b"), sorted(fi.getEntryList("/work")));

			// The target folder /work/c does not exist yet, so the rename is expected to create
			// it.
			assertTrue(fi.rename("/work/a/one.txt", "/work/c/uno.txt", false));
			assertFalse(fi.fileExists("/work/a/one.txt"));
			assertFalse(fi.rename("/work/b/two.txt", "/work/c/uno.txt", false)); // no overwrite
			assertTrue(fi.rename("/work/b/two.txt", "/work/c/uno.txt", true));
			assertEquals("zwei", new String(fi.readFromFile("/work/c/uno.txt", true).readAllBytes()));

			fi.closeConnection(); // as the idle timeout does: the next call connects again
			assertTrue(fi.setPermissions("/work/c/uno.txt", 0640));
			// Masking with 0777 keeps only the permission bits, so file type bits in the returned
			// mode don't spoil the comparison with 0640.
			assertEquals(0640, fi.getPermissions("/work/c/uno.txt") & 0777);
			assertTrue(fi.setGrpAndOwn("/work", 4321, 4321, true)); // files below it too
			assertEquals(4321, fi.getOwn("/work/c/uno.txt"));
			// A folder that does not exist lists as an empty array and not as null.
			assertEquals(0, fi.getDirectoryList("/none").length);

			assertTrue(fi.remove("/work")); // with everything below it
			assertFalse(new File(data, "work").exists());
			fi.closeConnection();
		} finally {
			device.stop();
		}
	}

	/**
	 * Sorts the given array in place and wraps it, so the caller's array is changed too.
	 */
	private static java.util.List<String> sorted(String[] a) {
		Arrays.sort(a);
		return Arrays.asList(a);
	}
}

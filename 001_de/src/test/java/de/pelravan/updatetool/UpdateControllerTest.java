package de.pelravan.updatetool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The firmware file rules: MD5 codes and the header. */
class UpdateControllerTest {
	@TempDir
	Path dir;

	String write(String name, String content) throws Exception {
		Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
		return dir.resolve(name).toString();
	}

	@Test
	void md5Codes() throws Exception {
		UpdateController c = new UpdateController();
		String fw = write("fw.bin", "type=\"ep2\"\nversion=\"3.2.0\"\n\nimage");
		assertEquals(3, c.compareMD5Checksum(fw));
		// md5sum's own format, upper case
		write("fw.bin.md5", "79AE6C2B0E64F7E2C8E0C4F5D0C3C0E1  fw.bin\n");
		assertEquals(2, c.compareMD5Checksum(fw));
		String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve("fw.bin")))));
		write("fw.bin.md5", md5.toUpperCase() + "  fw.bin\n");
		assertEquals(1, c.compareMD5Checksum(fw));
		assertEquals(4, c.compareMD5Checksum(dir.resolve("missing.bin").toString()));
	}

	@Test
	void headerIsTheTextBeforeTheFirstEmptyLine() throws Exception {
		UpdateController c = new UpdateController();
		assertEquals("type=\"ipc\"\nversion=\"1.7.0\"", c.getTypeAndVersion(write("a.bin", "type=\"ipc\"\nversion=\"1.7.0\"\n\n\u0000\u00ff\n\nx")));
		assertNull(c.getTypeAndVersion(write("b.bin", "no header at all")));
		assertNull(c.getTypeAndVersion(dir.resolve("missing.bin").toString()));
	}
}

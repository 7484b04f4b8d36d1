/*
 * Checks UserPool against the device's users.xml over an unlocked SFTP container, and against a
 * JDOM document built from text. The first test logs in and reads access and levels for paths
 * whose parts, separated by "|", name nested elements. It then changes the password, saves, and
 * reads the file back from the device's data folder; a fresh pool shows the old password no longer
 * works. The second test checks that the user named admin gets everything, that unparseable
 * attributes and missing elements mean no access and level 0, and that a pool built with a null
 * second argument cannot save.
 */
package de.evbelor.components.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.TrustHostKeys;
import de.evbelor.stub.device.DeviceProcess;

import java.io.File;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: the device's users: login, access and level by path, a password change saved back. */
@ExtendWith(TrustHostKeys.class)
class UserPoolTest {

	@Test
	void logsInAndSavesAChangedPasswordToTheDevice(@TempDir File dir) throws Exception {
		DeviceProcess device = DeviceProcess.start("--data", dir.getPath());
		SftpContainer container = new SftpContainer(device.ip(), 2222, 4711, "root");
		try {
			container.init("evbelor");
			UserPool pool = new UserPool(container.getFileInterface());
			// The device's users file holds two users.
			assertEquals(2, pool.getUserArray().length);
			// A wrong password gives null, not an exception.
			assertNull(pool.getUser("user", "wrong"));
			ILoginUser user = pool.getUser("user", "user");
			// toString gives the display name "Caretaker", not the login name.
			assertEquals("Caretaker", user.toString());
			// changePassword() is true at this login and false for the same user loaded again
			// after the save.
			assertTrue(user.changePassword());
			assertTrue(user.hasAccess("knx"));
			assertEquals(50, user.getLevel("knx"));
			// "backup_restore|backup" walks into the backup element below backup_restore; its
			// sibling restore is denied.
			assertTrue(user.hasAccess("backup_restore|backup"));
			assertEquals(10, user.getLevel("backup_restore|backup"));
			assertFalse(user.hasAccess("backup_restore|restore"));

			user.setPassword("geheim");
			assertTrue(pool.save(user));
			// the device's file holds the new password; a new pool logs in with it
			String saved = new String(java.nio.file.Files.readAllBytes(new File(dir, "home/bt1/config/users.xml").toPath()), "UTF-8");
			// The saved file holds the new password as the plain attribute value.
			assertTrue(saved.contains("password=\"geheim\""), saved);
			UserPool again = new UserPool(container.getFileInterface());
			// The old password no longer matches once the file is read afresh.
			assertNull(again.getUser("user", "user"));
			assertFalse(again.getUser("user", "geheim").changePassword());
		} finally {
			container.getFileInterface().closeConnection();
			device.stop();
		}
	}

	@Test
	void accessAndLevelFollowThePathAdminAlways() throws Exception {
		Element root = new SAXBuilder().build(new StringReader("<ep2users>"
				+ "<user username='admin' password='a'/>"
				+ "<user username='u' password='p'><control access='true'><led_test access='maybe' level='x'/></control>"
				+ "<database level='5'/></user></ep2users>")).getRootElement();
		// The pool is built on the parsed document, with null as second argument, which is why
		// save fails at the end.
		UserPool pool = new UserPool(root.getDocument(), null);
		ILoginUser admin = pool.getUser("admin", "a");
		// For admin, any path has access and level 100, even paths with no matching element.
		assertTrue(admin.hasAccess("anything|at all"));
		assertEquals(100, admin.getLevel("anything"));
		ILoginUser u = pool.getUser("u", "p");
		// control has access='true'. led_test's 'maybe' is no boolean and 'x' no number, so it
		// gets no access and level 0. database has a level but no access attribute, so no access
		// but level 5.
		assertTrue(u.hasAccess("control"));
		// no boolean, no number, attribute or element (also on the way) missing: no access, level 0
		assertFalse(u.hasAccess("control|led_test"));
		assertEquals(0, u.getLevel("control|led_test"));
		assertFalse(u.hasAccess("database"));
		assertEquals(5, u.getLevel("database"));
		assertFalse(u.hasAccess("knx"));
		assertEquals(0, u.getLevel("knx"));
		assertFalse(u.hasAccess("knx|switch"));
		// knx is missing below control, so the longer path also ends at level 0.
		assertEquals(0, u.getLevel("control|knx|switch"));
		// without a listener nothing can be saved
		assertFalse(pool.save(u));
	}
}

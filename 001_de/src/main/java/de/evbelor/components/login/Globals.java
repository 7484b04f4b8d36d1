/*
 * Shared constants for the user configuration: file locations, the root tag, the user attribute
 * names read by EpUser, and the child tag names that form "|"-separated paths for hasAccess and
 * getLevel.
 */
package de.evbelor.components.login;

public interface Globals {
	static final String FILE_BT1_USER = "/home/bt1/config/users.xml";
	/**
	 * The bt1 users path gets the "/config/chroot" prefix, giving
	 * "/config/chroot/home/bt1/config/users.xml".
	 */
	static final String FILE_ROOT_USER = "/config/chroot" + FILE_BT1_USER;
	static final String STRING_OBJECTS = "config/stobject.xml";

	static final String USERS_ROOT = "ep2users";
	/**
	 * A user with this username passes every hasAccess check and gets level 100 from getLevel.
	 */
	static final String USERS_ADMIN = "admin";
	static final String USERS_USER_TAG = "user";
	static final String USERS_USER_ATTR_ID = "id";
	static final String USERS_USER_ATTR_NAME = "name";
	static final String USERS_USER_ATTR_USERNAME = "username";
	static final String USERS_USER_ATTR_PASSWORD = "password";
	static final String USERS_USER_ATTR_CHANGEPW = "changepw";
	static final String USERS_USER_ATTR_EXPIREPW = "expirepw";
	static final String USERS_USER_ATTR_VISIBLE = "visible";
	static final String USERS_USER_ATTR_ACCESS = "access";
	static final String USERS_USER_ATTR_LEVEL = "level";

	/**
	 * These are element names below a user element; joined with "|" they give paths such as
	 * "control|coldstart", which names the coldstart child of control.
	 */
	static final String USERS_ABBKNX_TAG = "abbknx";
	static final String USERS_KNX_TAG = "knx";
	static final String USERS_VISU_TAG = "visualization";
	static final String USERS_USERADMIN_TAG = "useradmin";
	static final String USERS_DATABASE_TAG = "database";
	static final String USERS_STARTPAGE_TAG = "startpage";

	static final String USERS_BACKUP_RESTORE_TAG = "backup_restore";
	static final String USERS_BACKUP_TAG = "backup";
	static final String USERS_RESTORE_TAG = "restore";

	static final String USERS_CONTROL_TAG = "control";
	static final String USERS_COLDSTART_TAG = "coldstart";
	static final String USERS_WARMSTART_TAG = "warmstart";
	static final String USERS_LED_TEST_TAG = "led_test";
	static final String USERS_BCU_RESET_TAG = "bcu_reset";

	static final String USERS_FILETRANSFER_TAG = "filetransfer";
	static final String USERS_CONFIG_TAG = "config";
	static final String USERS_LICENCE_TAG = "licence";

}

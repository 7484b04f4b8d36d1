/*
 * Wraps one user XML element and answers login questions from its attributes: username, password,
 * display name, visibility and the password-change flag. Access and level checks walk a
 * "|"-separated path of child elements below the user element and read an attribute there. The
 * admin username skips that walk for both checks. Missing or unparsable attributes give false or 0
 * instead of an exception.
 */
package de.evbelor.components.login;

import org.jdom.Element;

public class EpUser implements ILoginUser {

	private Element user;

	public EpUser(Element user) {
		this.user = user;
	}

	@Override
	public boolean changePassword() {
		try {
			// A missing attribute makes getAttribute return null, so the chained call throws; the
			// catch turns that, and any non-boolean value, into false.
			return user.getAttribute(Globals.USERS_USER_ATTR_CHANGEPW)
					.getBooleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getDescription() {
		return user.getAttributeValue(Globals.USERS_USER_ATTR_NAME);
	}

	@Override
	public String getPassword() {
		return user.getAttributeValue(Globals.USERS_USER_ATTR_PASSWORD);
	}

	@Override
	public String getUsername() {
		return user.getAttributeValue(Globals.USERS_USER_ATTR_USERNAME);
	}

	@Override
	public boolean hasAccess(String path) {
		// The admin username skips the element lookup entirely.
		if (getUsername().equals(Globals.USERS_ADMIN))
			return true;
		// "[|]" is a character class, so the pipe is matched literally rather than read as regex
		// alternation; "control|coldstart" becomes ["control", "coldstart"], and the loop then
		// descends user, control, coldstart.
		String[] names = path.split("[|]");

		Element user = this.user;
		// The loop stops early once getChild returns null; the null then makes the attribute read
		// below throw, which is caught as false.
		for (int i = 0; user != null && i < names.length; i++) {
			user = user.getChild(names[i]);
		}

		try {
			return user.getAttribute(Globals.USERS_USER_ATTR_ACCESS)
					.getBooleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int getLevel(String path) {
		if (getUsername().equals(Globals.USERS_ADMIN))
			return 100;
		String[] names = path.split("[|]");

		Element user = this.user;
		for (int i = 0; user != null && i < names.length; i++) {
			user = user.getChild(names[i]);
		}

		try {
			return user.getAttribute(Globals.USERS_USER_ATTR_LEVEL)
					.getIntValue();
		} catch (Exception e) {
			// missing element, missing attribute or no number
			return 0;
		}
	}

	@Override
	public void setPassword(String password) {
		// Storing a new password also clears the forced-change flag.
		user.setAttribute(Globals.USERS_USER_ATTR_CHANGEPW, "false");
		user.setAttribute(Globals.USERS_USER_ATTR_PASSWORD, password);
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public boolean isVisible() {
		try {
			return user.getAttribute(Globals.USERS_USER_ATTR_VISIBLE)
					.getBooleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	public Element getElement() {
		return user;
	}

}

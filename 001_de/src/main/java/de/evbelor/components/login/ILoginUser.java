package de.evbelor.components.login;

public interface ILoginUser {

	/**
	 * Returns the description of the user
	 */
	public String getDescription();

	/**
	 * Returns the username
	 */
	public String getUsername();

	/**
	 * Returns the user password
	 */
	public String getPassword();

	/**
	 * Sets the user password
	 * 
	 * @param password
	 */
	public void setPassword(String password);

	/**
	 * Return true, if the user has to choose a new password
	 */
	public boolean changePassword();

	/**
	 * Return the description of the user
	 */
	public String toString();

	/**
	 * Return if the user is visible for login
	 */
	public boolean isVisible();

    /**
     * Return the access ability of the user to a  specific path
     * @param path
     *            The path how to find the Element below the user element.
     *            Split between the tags with |
     * @return true, if the user has access to the element
     */
	public boolean hasAccess(String path);

    /**
     * Return the level of the user to a  specific path
     * @param path
     *            The path how to find the Element below the user element.
     *            Split between the tags with |
     * @return the level of the user for the element
     */
	public int getLevel(String path);
}

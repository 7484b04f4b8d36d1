/*
 * Contract for finding a user by credentials, listing all users and persisting changes.
 */
package de.evbelor.components.login;

public interface IUserPool {
	public ILoginUser[] getUserArray();

	public ILoginUser getUser(String username, String password);

	public boolean save(ILoginUser user);
}

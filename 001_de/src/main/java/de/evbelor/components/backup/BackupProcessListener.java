package de.evbelor.components.backup;

import java.util.EventListener;

public interface BackupProcessListener extends EventListener {

	/**
	 * run if backup process was started
	 */
	public void backupStarted();

	/**
	 * run if backup process was finished
	 */
	public void backupFinished();

	/**
	 * run if an error occur while backup process
	 * 
	 * @param error
	 *            error raised
	 */
	public void backupFailed(int error);

	/**
	 * run if backup started with a new group
	 * 
	 * @param groupName
	 *            name of next group
	 * @param filesInGroup
	 *            number files in group
	 */
	public void backupGroupChanged(String groupName, int filesInGroup);

	/**
	 * run for each file of the current group before it is backed up
	 */
	public void backupGroupIncrement();

}

/*
 * Wraps a JSch SFTP connection as a remote file store: reading, writing, copying, listing,
 * renaming, deleting and changing ownership or permissions of remote paths. Each public operation
 * calls preTransfer, which cancels the idle timer and opens a fresh session and channel when none
 * is connected, then does its channel work, then calls postTransfer, which starts a new timer
 * thread that closes the session after timeoutSeconds of idleness. The session, channel and timer
 * fields are shared between callers and that timer thread; setActive and the timer methods lock
 * the instance so a close and a reconnect cannot interleave. Connection loss surfaces as
 * NoRouteToHostException, other failures as false, -1 or null.
 */
package de.evbelor.net.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SftpTransfer implements FileInterface {

	private String host = "";
	private String user = "root";
	private int port = 22;
	/**
	 * Used twice: as the passphrase of the private key handed to JSch and as the value MyUserInfo
	 * returns from getPassphrase; it must be non-null or startSession fails.
	 */
	private String passphrase;

	private Session session;
	private ChannelSftp sftpChannel;
	private KeyStorageInterface keyStorage;
	/**
	 * Idle period before the session is closed; the default of 10 becomes a 10000 ms sleep in
	 * TimeoutThread.
	 */
	private int timeoutSeconds = 10;
	private static final boolean DEBUG = false;

	/**
	 * The only timer whose expiry may close the session; replaced or cleared under the instance
	 * lock, and an older thread that wakes up compares itself against it before acting.
	 */
	private Thread timeoutThread = null;

	public SftpTransfer(String host, int port, String user, String passphrase,
			KeyStorageInterface keyStorage) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.passphrase = passphrase;
		this.keyStorage = keyStorage;
	}

	@Override
	public boolean sessionIsAlive() {
		if (session == null || sftpChannel == null)
			return false;

		return session.isConnected() && sftpChannel.isConnected();
	}

	/**
	 * Both the reconnect from preTransfer and the close from TimeoutThread pass through here under
	 * the instance lock, so a timer firing cannot tear down a session while another one is being
	 * built.
	 */
	private synchronized boolean setActive(boolean active) {
		boolean returnVal = false;
		if (active) {
			returnVal = startSession();
		} else {
			endSession();
			returnVal = true;
		}

		return returnVal;
	}

	private boolean startSession() {

		// Clears any half-open session, channel and timer left from an earlier attempt before
		// building new ones.
		endSession();
		try {
			JSch jsch = new JSch();
			// Host keys are checked against the user's known hosts; an unknown or changed key is
			// accepted only when the user confirms it (MyUserInfo.promptYesNo).
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");

			// The key arrays are cloned so JSch holds its own copies; the passphrase bytes use the
			// platform default charset, and a null passphrase or key throws here and ends in the
			// generic catch returning false.
			jsch.addIdentity("SftpTransfer",
					keyStorage.getPrivateKey().clone(),
					keyStorage.getPublicKey().clone(),
					passphrase.getBytes());

			session = jsch.getSession(user, host, port);
			System.out.println("Using ssh component version '"
					+ session.getClientVersion() + "'");
			UserInfo ui = new MyUserInfo(passphrase);
			session.setUserInfo(ui);
			session.connect();
			// The CTR cipher list is set only after connecting, and rekey forces a new key
			// exchange so the restricted ciphers apply to the rest of the session.
			Hashtable<String, String> config = new Hashtable<String, String>();
			config.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr");
			config.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr");
			session.setConfig(config);
			session.rekey();
			sftpChannel = (ChannelSftp) session.openChannel("sftp");
			sftpChannel.connect();

			return true;
		} catch (JSchException e) {
			System.err.println(e.getLocalizedMessage());
			endSession();
			return false;
		} catch (Exception e) {
			System.err.println(e.getLocalizedMessage());
			endSession();
			return false;
		}
	}

	@Override
	public void closeConnection() {
		endSession();

	}

	/**
	 * Fields are nulled before disconnecting, so sessionIsAlive reports false at once even while
	 * the local references are still being closed.
	 */
	private void endSession() {
		Session session = this.session;
		this.session = null;

		ChannelSftp sftpChannel = this.sftpChannel;
		this.sftpChannel = null;

		stopTimeout();

		if (session != null) {
			session.disconnect();
			session = null;
		}

		if (sftpChannel != null) {
			sftpChannel.disconnect();
		}
	}

	@Override
	public InputStream readFromFile(String filename, boolean logMissing)
			throws NoRouteToHostException {
		try {

			if (!preTransfer())
				throw new NoRouteToHostException("Lost connection to evbeLor");

			// The whole remote file is buffered in memory in 1024-byte chunks and returned as a
			// byte stream, so the caller never holds an open channel stream across the idle
			// timeout.
			InputStream in = sftpChannel.get(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] tmp = new byte[1024];
			int i = 0;
			try {
				while (true) {
					i = in.read(tmp, 0, 1024);
					if (i == -1)
						break;
					out.write(tmp, 0, i);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new NoRouteToHostException("Lost connection to evbeLor");
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			postTransfer();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (SftpException e) {
			// A missing or unreadable file yields null instead of an exception; for "a/b/c.txt"
			// slash is 3 and the log shows "c.txt" plus the full path.
			if (logMissing) {
				int slash = filename.lastIndexOf('/');
				System.out
						.println("File not found: "
								+ ((slash >= 0) ? filename.substring(slash + 1)
										: filename) + " path: " + filename);
			}
			return null;
		}

	}

	@Override
	public void writeToFile(String filename, byte[] content)
			throws NoRouteToHostException {
		try {
			if (!preTransfer())
				throw new NoRouteToHostException("Lost connection to evbeLor");

			// Parent directories are created first with disconnectAfterwards false because
			// preTransfer has already run; for "x/y/f.dat" this creates "x/y".
			if (filename.contains("/"))
				mkdirs(filename.substring(0, filename.lastIndexOf("/")), false);
			sftpChannel.put(new ByteArrayInputStream(content), filename);

			postTransfer();
		} catch (SftpException e) {
			e.printStackTrace();
			throw new NoRouteToHostException("Lost connection to evbeLor");
		}
	}

	@Override
	public boolean copy(String remote, OutputStream out)
			throws NoRouteToHostException {
		boolean returnVal = false;
		try {
			if (!preTransfer())
				throw new NoRouteToHostException("Lost connection to evbeLor");

			// Streams straight into the caller's stream; any SftpException is reported as a
			// missing file and gives false.
			sftpChannel.get(remote, out);

			postTransfer();
			returnVal = true;
		} catch (SftpException e) {
			System.out.println("File not found: " + remote
					+ " (Using default values)");
		}

		return returnVal;

	}

	@Override
	public void mkdirs(String path) throws NoRouteToHostException {
		mkdirs(path, true);

	}

	/**
	 * With disconnectAfterwards false the caller must already have called preTransfer, since the
	 * channel is used without checking it.
	 */
	public void mkdirs(String path, boolean disconnectAfterwards)
			throws NoRouteToHostException {

		if (disconnectAfterwards)
			if (!preTransfer())
				throw new NoRouteToHostException("Lost connection to evbeLor");

		// Components are walked from the root, so relative paths are also created under "/";
		// "/var/data" splits to "", "var", "data" and the empty first part is skipped.
		String[] directories = path.split("/");
		String workingDirectory = null;
		try {
			workingDirectory = sftpChannel.pwd();
			sftpChannel.cd("/");
		} catch (SftpException e1) {
			System.out.println("can't cd  to /");
		}
		for (int i = 0; i < directories.length; i++) {
			if (directories[i].isEmpty())
				continue;
			try {
				sftpChannel.cd(directories[i]);
			} catch (SftpException e) {
				try {
					sftpChannel.mkdir(directories[i]);
					sftpChannel.cd(directories[i]);
				} catch (SftpException ee2) {
					// Stops at the first component that can neither be entered nor created,
					// leaving deeper components uncreated without an error.
					break;
				}
			}
		}
		// Restores the directory that was current before the walk, so later relative paths resolve
		// as before.
		try {
			if (workingDirectory != null)
				sftpChannel.cd(workingDirectory);
		} catch (SftpException e) {
		}

		if (disconnectAfterwards)
			postTransfer();

	}

	@Override
	public boolean copy(InputStream local, String remote)
			throws NoRouteToHostException {
		return copy(local, remote, null);
	}

	public boolean copy(InputStream local, String remote,
			SftpProgressMonitor monitor) throws NoRouteToHostException {
		boolean returnVal = false;
		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		if (remote.contains("/"))
			mkdirs(remote.substring(0, remote.lastIndexOf("/")), false);

		try {
			// monitor may be null, as passed by the two-argument overload.
			sftpChannel.put(local, remote, monitor);

			returnVal = true;
		} catch (SftpException e) {
			System.out.println("cant write file: " + remote + " ("
					+ e.getMessage() + ")");
		}

		// Restarts the idle timer whether or not the upload succeeded.
		postTransfer();
		return returnVal;

	}

	@Override
	public boolean fileExists(String filename) throws NoRouteToHostException {
		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		try {
			// A non-empty listing counts as existing; a path that cannot be listed throws and is
			// reported as false.
			Vector files = sftpChannel.ls(filename);
			postTransfer();
			return (files.size() > 0);
		} catch (SftpException e) {
			postTransfer();
			return false;
		}
	}

	/**
	 * Deletes files first, then empties and removes each subdirectory depth first; every nested
	 * call runs its own preTransfer and postTransfer cycle.
	 */
	private void removeFilesInDir(String dir) throws NoRouteToHostException {
		String[] files = getFileList(dir);
		for (String file : files) {
			remove(file);
		}

		String[] subdirs = getDirectoryList(dir);
		for (String subdir : subdirs) {
			removeFilesInDir(subdir);
			remove(subdir);
		}
	}

	@Override
	public boolean remove(String filename) throws NoRouteToHostException {
		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		try {
			// lstat does not follow symbolic links, so a link to a directory is removed with rm as
			// a plain entry, not recursed into.
			if (sftpChannel.lstat(filename).isDir()) {
				removeFilesInDir(filename);
				sftpChannel.rmdir(filename);
			} else {
				sftpChannel.rm(filename);
			}
			postTransfer();
			return true;
		} catch (SftpException e) {
			postTransfer();
			return false;
		}

	}

	@Override
	public boolean rename(String oldName, String newName, boolean overwrite)
			throws NoRouteToHostException {

		// Each existence check runs its own connect and timer cycle before the rename itself
		// starts another one.
		if (!fileExists(oldName)) {
			System.out.println("skipping non-existant file" + oldName);
			return false;
		}

		if (fileExists(newName)) {
			if (!overwrite)
				return false;
			else {
				System.err.println("removing " + newName
						+ " to overwrite it");
				// With overwrite set, an existing target is deleted first, recursively if it is a
				// directory.
				remove(newName);
			}
		}

		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		if (newName.contains("/"))
			mkdirs(newName.substring(0, newName.lastIndexOf("/")), false);

		try {
			sftpChannel.rename(oldName, newName);
			postTransfer();
			return true;
		} catch (SftpException e) {
			e.printStackTrace();
			postTransfer();
			return false;
		}

	}

	@Override
	public String[] getEntryList(String directory)
			throws NoRouteToHostException {
		ArrayList<String> list = new ArrayList<String>();

		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		try {
			// A path that is not a directory, or that fails to list, gives an empty array; results
			// are full paths such as "d/" plus the entry name.
			if (sftpChannel.lstat(directory).isDir()) {
				if (!directory.endsWith("/"))
					directory += "/";
				Vector<ChannelSftp.LsEntry> ls = sftpChannel.ls(directory);
				for (ChannelSftp.LsEntry e : ls) {
					// Any name ending in a dot is skipped, which drops "." and ".." but also a
					// name such as "notes.".
					if (!(e.getFilename().endsWith(".") || e.getFilename()
							.endsWith("..")))
						list.add(directory + e.getFilename());
				}
			}
		} catch (SftpException e) {
			e.printStackTrace();
		}

		postTransfer();
		return list.toArray(new String[list.size()]);
	}

	@Override
	public String[] getFileList(String directory) throws NoRouteToHostException {
		ArrayList<String> list = new ArrayList<String>();

		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		try {
			if (!directory.endsWith("/"))
				directory += "/";
			Vector<ChannelSftp.LsEntry> ls = sftpChannel.ls(directory);
			for (ChannelSftp.LsEntry e : ls) {
				// Every entry that is not a directory is kept; listing errors are swallowed and
				// give an empty array.
				if (!e.getAttrs().isDir())
					list.add(directory + e.getFilename());
			}
		} catch (SftpException e) {
		}
		postTransfer();
		return list.toArray(new String[list.size()]);

	}

	@Override
	public String[] getDirectoryList(String path)
			throws NoRouteToHostException {
		String[] directories = new String[0];

		if (!preTransfer())
			throw new NoRouteToHostException("Lost connection to evbeLor");

		try {
			Vector<ChannelSftp.LsEntry> ls = null;

			if (!path.endsWith("/"))
				path += "/";
			ls = sftpChannel.ls(path);

			ArrayList<String> dirs = new ArrayList<String>();
			for (ChannelSftp.LsEntry e : ls) {
				// Same dot filter as getEntryList, applied only to directory entries.
				if (e.getAttrs().isDir()
						&& !(e.getFilename().endsWith(".") || e.getFilename()
								.endsWith("..")))
					dirs.add(path + e.getFilename());
			}

			directories = new String[dirs.size()];
			dirs.toArray(directories);

		} catch (SftpException e) {
			e.printStackTrace();
		}
		postTransfer();
		return directories;

	}

	@Override
	public boolean setGrpAndOwn(String filename, int gid, int uid,
			boolean recursive) {

		if (!preTransfer())
			return false;
		try {
			// -1 for gid or uid leaves that attribute unchanged.
			if (gid != -1)
				sftpChannel.chgrp(gid, filename);

			if (uid != -1)
				sftpChannel.chown(uid, filename);

			// Children are handled by recursive calls whose results are not checked, so true
			// reflects only the changes to this path; each nested call also restarts the timer in
			// its finally block.
			if (recursive && sftpChannel.lstat(filename).isDir()) {
				String[] subfiles = getEntryList(filename);

				for (String file : subfiles) {
					setGrpAndOwn(file, gid, uid, recursive);
				}
			}
		} catch (SftpException e) {
			return false;
		} catch (NoRouteToHostException e) {
			return false;
		} finally {
			postTransfer();
		}

		return true;
	}

	@Override
	public boolean setPermissions(String filename, int permissions) {
		if (!preTransfer())
			return false;
		try {
			sftpChannel.chmod(permissions, filename);
		} catch (SftpException e) {
			return false;
		} finally {
			postTransfer();
		}
		return true;
	}

	/**
	 * Returns -1 both for an unreachable connection and for a path that cannot be stat'ed.
	 */
	@Override
	public int getGrp(String filename) {
		if (!preTransfer())
			return -1;
		try {
			return sftpChannel.lstat(filename).getGId();
		} catch (SftpException e) {
			return -1;
		} finally {
			postTransfer();
		}
	}

	@Override
	public int getPermissions(String filename) {
		if (!preTransfer())
			return -1;
		try {
			return sftpChannel.lstat(filename).getPermissions();
		} catch (SftpException e) {
			return -1;
		} finally {
			postTransfer();
		}
	}

	@Override
	public int getOwn(String filename) {
		if (!preTransfer())
			return -1;
		try {
			return sftpChannel.lstat(filename).getUId();
		} catch (SftpException e) {
			return -1;
		} finally {
			postTransfer();
		}
	}

	/**
	 * Supports key authentication only: getPassword returns null, and promptPassphrase returns
	 * true so JSch goes on to call getPassphrase.
	 */
	public static class MyUserInfo implements UserInfo {
		private String passphrase;

		public MyUserInfo(String passphrase) {
			this.passphrase = passphrase;
		}

		@Override
		public String getPassword() {
			return null;
		}

		@Override
		public boolean promptYesNo(String str) {
			// Blocks the calling thread on a modal Swing dialog, so host-key confirmation needs a
			// display.
			return JOptionPane.showConfirmDialog(null, str, "SSH",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}

		@Override
		public String getPassphrase() {
			return passphrase;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return true;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
			JOptionPane.showMessageDialog(null, message);
		}
	}

	/**
	 * The timer is stopped before the liveness check so it cannot close the session in the middle
	 * of the coming operation.
	 */
	private boolean preTransfer() {
		stopTimeout();
		if (!sessionIsAlive()) {
			return setActive(true);
		}

		return true;
	}

	private void postTransfer() {
		startTimeout();
	}

	/**
	 * Nulling the field matters as well as the interrupt: a thread already past its sleep sees
	 * timeoutThread != this and leaves the session open.
	 */
	private synchronized void stopTimeout() {
		if (timeoutThread != null && timeoutThread.isAlive())
			timeoutThread.interrupt();
		timeoutThread = null;
	}

	private synchronized void startTimeout() {
		stopTimeout();
		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	}

	// Closes the session once it has been idle for timeoutSeconds, unless an operation has
	// stopped this timeout in the meantime.
	class TimeoutThread extends Thread {

		@Override
		public void run() {
			try {
				// timeoutSeconds is read when the sleep starts; the checks below run under the
				// instance lock so they agree with any concurrent startTimeout or stopTimeout.
				Thread.sleep(timeoutSeconds * 1000);
				synchronized (SftpTransfer.this) {
					if (!isInterrupted() && timeoutThread == this)
						setActive(false);
				}
			} catch (InterruptedException e) {
			}
		}
	};

	/**
	 * Connects or keeps the current session without starting a timer, so the session stays open
	 * until a later operation or closeConnection.
	 */
	@Override
	public boolean testConnection() {
		return preTransfer();
	}

}

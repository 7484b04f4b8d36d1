package de.evbelor.stub.device;

import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * STAND-IN: the device's SSH server (MINA SSHD): user root, public-key login with the key pair
 * that Keys hands out over BMX, SFTP rooted in the data folder; MINA's default ciphers, among them
 * the aes-ctr ones that the program asks for when it rekeys.
 */
class Ssh {
	private final Device device;

	Ssh(Device device) {
		this.device = device;
	}

	void start() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(device.ip);
		sshd.setPort(device.sshPort);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		final java.security.PublicKey key = Keys.pair().getPublic();
		sshd.setPublickeyAuthenticator((user, offered, session) -> "root".equals(user) && KeyUtils.compareKeys(key, offered));
		sshd.setKeyboardInteractiveAuthenticator(null);
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(device.data.toPath().toAbsolutePath()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.start();
		device.log("ssh on " + device.ip + ":" + device.sshPort);
	}
}

package de.evbelor.components.backup;

import de.evbelor.net.HostInformation;
import de.evbelor.net.sftp.FileInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class BackupProcess {

	public static final String BASIC_PATH = "/config/";
	public static final String MAIN_APPL = "yabus";
	public static final String FILE_BACKUP = BASIC_PATH + "backup.xml.zip";
	// key_idx is a placeholder
	private static byte[] iv_idx = new byte[] { -0x80, 0x03, -0x29, -0x6b, 0x1e,
			-0x43, -0x19, 0x5d }, key_idx = new byte[] { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };

	/** Errors given to backupFailed: no readable backup description, or a file not backed up. */
	public static final int ERROR_NO_DESCRIPTION = 1;
	public static final int ERROR_BACKUP = 2;

	private FileInterface fileInterface;
	private BackupProcessListener pl;
	private Document backupDoc;
	private HostInformation hi;

	public BackupProcess(HostInformation hi, FileInterface fileInterface,
			BackupProcessListener pl) {
		this.fileInterface = fileInterface;
		this.pl = pl;
		this.hi = hi;
		try {
			// load backup file; when it is missing or unreadable, backupDoc stays null and
			// startBackup reports ERROR_NO_DESCRIPTION
			InputStream stream = fileInterface.readFromFile(FILE_BACKUP, true);
			ZipInputStream zipIn = (stream == null) ? null : new ZipInputStream(stream);
			if (zipIn != null) {
				zipIn.getNextEntry();
				this.backupDoc = new SAXBuilder().build(zipIn);
			}
		} catch (JDOMException e) {
		} catch (IOException e) {
		}
	}

	public void startBackup(final int mask, final File zipFile) {
		(new Thread() {
			public void run() {
				ArrayList<String> fileList = new ArrayList<String>();
				try {
					pl.backupStarted();
					if (backupDoc == null) {
						pl.backupFailed(ERROR_NO_DESCRIPTION);
						return;
					}
					int entries = 0;
					Element backup = new Element("epBackup");

					backup.setAttribute("version", backupDoc.getRootElement()
							.getAttributeValue("version"));
					backup.setAttribute("ep_version", hi.getFwVersion());
					backup.setAttribute("mask", Integer.toString(mask));

					ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(zipBuffer);

					List<Element> groupList = backupDoc.getRootElement()
							.getChildren("category");

					for (Element group : groupList) {
						int groupMask = group.getAttribute("mask")
								.getIntValue();
						if ((groupMask & mask) != groupMask) {
							// cur group should not backup
							continue;
						}
						// cur group should be backup
						fileList.clear();

						List<Element> files = group.getChildren("file");
						for (Element e : files) {
							// skip files not marked for backup or missing
							String backupString = e
									.getAttributeValue("doBackup");
							String name = e.getText();
							if ((backupString == null || Boolean
									.parseBoolean(backupString))
									&& fileInterface.fileExists(name)) {
								fileList.add(name);
							}
						}

						// get all files in directory
						List<Element> dirs = group.getChildren("directory");
						for (Element e : dirs) {
							// skip directories not needed
							String backupString = e
									.getAttributeValue("doBackup");
							String name = e.getText();
							if (backupString == null
									|| Boolean.parseBoolean(backupString)) {
								backupDirectory(name, e
										.getAttribute("recursive")
										.getBooleanValue(), fileList);

							}
						}

						pl.backupGroupChanged(group
								.getAttributeValue("title"), fileList.size());

						Element currentGroupElement = new Element("category")
								.setAttribute("title",
										group.getAttributeValue("title"))
								.setAttribute("fileCount",
										Integer.toString(fileList.size()));
						entries += fileList.size();
						backup.addContent(currentGroupElement);
						// backup all files in list
						for (int i = 0; i < fileList.size(); i++) {
							pl.backupGroupIncrement();
							Element newElement = new Element("file");
							newElement.setAttribute("filename", fileList
									.get(i));
							currentGroupElement.addContent(newElement);
							backupFile(newElement, fileList.get(i), zip);
						}
					}
					backup.setAttribute("fileCount", Integer.toString(entries));
					zip.close();

					zipFile.getAbsoluteFile().getParentFile().mkdirs();
					ZipOutputStream outputZip = new ZipOutputStream(
							new FileOutputStream(zipFile));
					outputZip.setLevel(0);

					// write encrypted data
					outputZip.putNextEntry(new ZipEntry("data"));
					CipherOutputStream cos = new CipherOutputStream(outputZip,
							getCipher(Cipher.ENCRYPT_MODE));
					cos.write(zipBuffer.toByteArray());
					outputZip.closeEntry();

					// write info header
					outputZip.putNextEntry(new ZipEntry("index.xml"));
					XMLOutputter op = new XMLOutputter(Format.getPrettyFormat());
					op.output(backup, new CipherOutputStream(outputZip,
							getCipher(Cipher.ENCRYPT_MODE)));
					outputZip.closeEntry();

					outputZip.close();
				} catch (JDOMException e1) {
					e1.printStackTrace();
					pl.backupFailed(ERROR_BACKUP);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					pl.backupFailed(ERROR_BACKUP);
					return;
				}
				pl.backupFinished();
			}
		}).start();
	}

	/**
	 * backup single file
	 * 
	 * @param element
	 *            element with file informations
	 * @param filename
	 *            name of file
	 * @param zip
	 *            output zip stream for copy
	 * @throws IOException
	 */
	private void backupFile(Element element, String filename, ZipOutputStream zip)
			throws IOException {
		zip.putNextEntry(new ZipEntry(filename));
		fileInterface.copy(filename, zip);
		// read permissions
		element.setAttribute("group", Integer.toString(fileInterface
				.getGrp(filename)));
		element.setAttribute("owner", Integer.toString(fileInterface
				.getOwn(filename)));
		element.setAttribute("permissions", Integer.toString(fileInterface
				.getPermissions(filename)));
		zip.closeEntry();
	}

	/**
	 * fill file queue with all find files in specific directory
	 * 
	 * @param directoryName
	 *            name of directory
	 * @param recursive
	 *            if true all files in subdirectories are included
	 * @param fileList
	 *            list for all found files
	 * @throws NoRouteToHostException
	 */
	private void backupDirectory(String directoryName, boolean recursive,
			ArrayList<String> fileList) throws NoRouteToHostException {
		// add all files to queue
		if (!fileInterface.fileExists(directoryName)) {
			return;
		}
		if (recursive) {
			String[] directories = fileInterface
					.getDirectoryList(directoryName);
			for (int i = 0; i < directories.length; i++) {
				backupDirectory(directories[i], recursive, fileList);
			}
		}

		// add files in cur directory to list
		String[] fileListCur = fileInterface.getFileList(directoryName);
		for (int i = 0; i < fileListCur.length; i++) {
			fileList.add(fileListCur[i]);
		}
	}

	/**
	 * create cypher
	 * 
	 * @param mode
	 *            mode (encrypt or decrypt)
	 * @return cipher object
	 */
	private Cipher getCipher(int mode) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/CFB8/NoPadding");
			cipher.init(mode, new SecretKeySpec(key_idx, "Blowfish"),
					new IvParameterSpec(iv_idx));
			return cipher;
		} catch (Exception e) {
			return null;
		}
	}

}

/*
 * Keeps a parsed users XML document and one EpUser per child of its root, so edits made through an
 * EpUser change the document itself. The document is either passed in with a save listener, or
 * read through a FileInterface. In the second case the listener pretty-prints the document and
 * writes it back to the same path. Lookups scan the list in order, and save hands off to the
 * listener.
 */
package de.evbelor.components.login;

import de.evbelor.net.sftp.FileInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class UserPool implements IUserPool {

	private Document doc;
	private ArrayList<EpUser> users = new ArrayList<EpUser>();
	private UserPoolListener upl = null;

	/**
	 * Creates the pool from an already loaded user configuration. Saving is
	 * delegated to the given listener.
	 */
	public UserPool(Document doc, UserPoolListener upl) {
		this.doc = doc;
		this.upl = upl;

		// Every direct child of the root becomes a user; its tag name is not checked.
		for (Element element : (List<Element>) doc.getRootElement()
				.getChildren()) {
			users.add(new EpUser(element));
		}
	}

	public UserPool(FileInterface fileInterface) {
		loadFromFileInterface(fileInterface, Globals.FILE_BT1_USER);
	}

	public UserPool(FileInterface fileInterface, String path) {
		loadFromFileInterface(fileInterface, path);
	}

	private void loadFromFileInterface(final FileInterface fileInterface,
			final String path) {
		try {
			final InputStream inputStream = fileInterface.readFromFile(
					path, true);
			try {
				this.doc = new SAXBuilder().build(inputStream);
				this.upl = new UserPoolListener() {

					@Override
					public boolean save() {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try {
							new XMLOutputter(Format.getPrettyFormat()).output(
									doc, bos);
							fileInterface.writeToFile(path, bos.toByteArray());
							return true;
						} catch (IOException e) {
							return false;
						}
					}
				};
				for (Element element : (List<Element>) doc.getRootElement()
						.getChildren()) {
					users.add(new EpUser(element));
				}
			} catch (JDOMException e) {
				// Read or parse errors are only printed, and doc and upl stay null; the user list
				// is then empty, so getUser returns null and save returns false.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (NoRouteToHostException e) {
			// host not reachable: the pool stays empty
		}
	}

	@Override
	public ILoginUser getUser(String name, String password) {
		for (EpUser user : users) {
			// The first user whose username and password both match exactly is returned; null if
			// none match.
			if (user.getUsername().equals(name)
					&& user.getPassword().equals(password)) {
				return user;
			}
		}
		return null;
	}

	@Override
	public ILoginUser[] getUserArray() {
		EpUser[] array = new EpUser[users.size()];
		return users.toArray(array);
	}

	@Override
	public boolean save(ILoginUser user) {
		// upl is null after a failed load, and save then reports false.
		if (upl != null) {
			return upl.save();
		}
		return false;
	}

	public Document getDocument() {
		// Detaches all children and re-adds the wrapped elements in list order, so the root holds
		// exactly the pool's users.
		doc.getRootElement().removeContent();
		for (EpUser user : users) {
			doc.getRootElement().addContent(user.getElement());
		}
		return doc;
	}

}

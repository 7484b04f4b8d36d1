/*
 * Describes one networked device reached over HTTP: its address, its HTTP, SSH and two bmx ports,
 * and three identity strings read from fixed paths on its web server. The constructor sets default
 * ports, then loadPorts fetches a key=value port file and the serial, firmware and name files. If
 * one of those files is missing, it falls back to a second port file. getBaseURL and getURL build
 * URLs from the resolved numeric address and the HTTP port. isEditorFree and isConfigToolFree
 * combine two flags read from a DongleProtect with the kind of serial number the device reported.
 */
package de.evbelor.net;

import de.pelravan.matrix.DongleProtect;
import de.pelravan.matrix.Utils;
import de.pelravan.matrix.exceptions.DPParseException;
import de.pelravan.matrix.exceptions.DPReadException;
import de.pelravan.matrix.exceptions.DongleProtectException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class HostInformation {

	private InetAddress address;
	private int http_port;
	private int ssh_port;
	private int bmx_tcp_port;
	private int bmx_udp_port;
	private String epName;
	private String fwVersion;
	private String sernr;
	private DongleProtect dp = new DongleProtect();

	public HostInformation(String hostname, int http_port) throws IOException {
		// Defaults that stay in place for any port the port file does not list.
		this.http_port = 80;
		this.ssh_port = 22;
		this.bmx_tcp_port = 1735;
		this.bmx_udp_port = 1735;

		loadPorts(hostname, http_port);
	}

	private boolean loadPorts(String hostname, int http_port) throws IOException {			
		try {
			// If the name cannot be resolved, the trace is printed and address stays null, while
			// the HTTP reads below still use the hostname.
			this.address = InetAddress.getByName(hostname);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		// -1 stands for the default HTTP port and is stored as 80; the URLs below pass the raw
		// value, which java.net.URL also treats as the protocol default.
		this.http_port = http_port == -1 ? 80 : http_port;
		// Only FileNotFoundException is handled; other IOExceptions from these reads leave this
		// method and the constructor.
		try {
			URL yabusrc = new URL("http", hostname, http_port, "/yabusrc");
			try (InputStream in = yabusrc.openConnection().getInputStream()) { loadPorts(in); }
			
			URL sernr_url = new URL("http", hostname, http_port, "/tmp/sernr");
			// Each of these files contributes only its first line; an empty response leaves the
			// field null.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(sernr_url.openConnection().getInputStream()))) { this.sernr = in.readLine(); }
									
			URL fw_version = new URL("http", hostname, http_port, "/fw_version");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(fw_version.openConnection().getInputStream()))) { this.fwVersion = in.readLine(); }
						
			URL name = new URL("http", hostname, http_port, "/name");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(name.openConnection().getInputStream()))) { this.epName = in.readLine(); }			
			
		} catch(FileNotFoundException e2) {
			// A missing file at any of the four paths lands here, even after the first port file
			// was read, and the second port file is read instead; any keys it lists overwrite the
			// ports already found.
			e2.printStackTrace();

			/* Hier noch bxdrc einlesen */
			
			try {
				URL bxdrc = new URL("http", hostname, http_port, "/bxdrc");
				System.out.println("reading " + bxdrc);
				// The result of the second port file is returned directly; the serial, firmware
				// and name fields keep whatever the earlier reads set.
				try (InputStream in = bxdrc.openConnection().getInputStream()) { return loadPorts(in); }
			} catch(FileNotFoundException e3) {
				e3.printStackTrace();
			} catch(IOException e4) {
				e4.printStackTrace();
			}
			// False when the second port file is missing or unreadable; the ports then keep their
			// earlier values.
			return false;
		}
		return true;
	}

	private boolean loadPorts(InputStream src) throws IOException {
		BufferedReader bfr = new BufferedReader(new InputStreamReader(src));
		String line;
		// matches() needs the whole line to fit, so ssh_port = "2222" gives 2222, while a line
		// with trailing text or a space before the key is skipped. Unknown keys are ignored.
		Pattern p = Pattern.compile("^(\\w+)\\s*=\\s*\"?(\\d+)\"?",Pattern.UNICODE_CASE);
		while ((line = bfr.readLine()) != null) {
			Matcher m = p.matcher(line);
			if (m.matches() && m.groupCount() >= 2) {
				if (m.group(1).equals("bmx_tcp_port")) {
					// \d+ ensures only digits, but a value too large for an int throws
					// NumberFormatException out of the constructor.
					this.bmx_tcp_port = Integer.parseInt(m.group(2));
					System.out.println("found bmx_tcp_port: " + this.bmx_tcp_port);
				} else if (m.group(1).equals("bmx_udp_port")) {
					this.bmx_udp_port = Integer.parseInt(m.group(2));					
					System.out.println("found bmx_udp_port: " + this.bmx_udp_port);					
				} else if (m.group(1).equals("ssh_port")) {
					this.ssh_port = Integer.parseInt(m.group(2));					
					System.out.println("found ssh_port: " + this.ssh_port);
				}
			}
		}
		return true;	
	}

	public String getEpName() { return epName; }
	
	public String getFwVersion() { return fwVersion; }
	
	public String getSernr() { return sernr; }	
	
	public InetAddress getHost() { return address; }

	public int getHttpPort() { return http_port; }
	
	public void setHttpPort(int http_port) { this.http_port = http_port; }

	public int getSshPort() { return ssh_port; }

	public void setSshPort(int ssh_port) { this.ssh_port = ssh_port; }

	public int getBmxTcpPort() { return bmx_tcp_port;	}

	public void setBmxTcpPort(int bmx_tcp_port) { this.bmx_tcp_port = bmx_tcp_port; }

	public int getBmxUdpPort() { return bmx_udp_port; }

	public void setBmxUdpPort(int bmx_udp_port) { this.bmx_udp_port = bmx_udp_port; }

	public URL getBaseURL() {
		URL baseUrl = null;
		try {
			// Uses the resolved numeric address rather than the hostname given to the constructor.
			baseUrl = new URL("http", address.getHostAddress(), http_port, "/");
		} catch(MalformedURLException e) { e.printStackTrace(); }
		return baseUrl;
	}
	
	public URL getURL(String pathInfo) {
		// A missing leading slash is added, so "status" becomes "/status" on the HTTP port.
		if(!pathInfo.startsWith("/")) {
			pathInfo = "/" + pathInfo;
		}
		URL url = null;
		try {
			url = new URL("http", address.getHostAddress(), http_port, pathInfo);
		} catch (MalformedURLException e) { e.printStackTrace(); }
		return url;
	}
	
	public static int getComparableVersion(String strVersion) {
		// Packs major<<24 | minor<<16 | bugfix<<8 into the 0xFF start value. For example, "v1.2.3"
		// gives 0x010203FF, and "1.2.3-pre4" gives 0x01020304, below the release. A string without
		// two separators returns 0xFF. A major of 128 or more makes the result negative.
		Pattern pa = Pattern.compile(".*?(\\d*)\\.(\\d*)\\.(\\d*)(?:-pre(\\d*))?");
		Matcher ma = pa.matcher(strVersion);
		int nVersion = 0xFF;
		if(ma.matches()) {
			// A group can match empty, as in "1..3", and parseInt then throws
			// NumberFormatException to the caller.
			int nMajor = Integer.parseInt(ma.group(1));
			int nMinor = Integer.parseInt(ma.group(2));
			int nBugFix = Integer.parseInt(ma.group(3));
			nVersion |= (nMajor << 24) | (nMinor << 16) | (nBugFix << 8);
			if(ma.group(4) != null && ma.group(4).length() > 0) {
				int nPre = Integer.parseInt(ma.group(4));
				// The pre-release number is not masked, so a value above 255 spills into the
				// bugfix byte.
				nVersion = (nVersion & ~0xFF) | nPre;
			}
		}
		return nVersion;
	}
	
	public boolean isEditorFree() {
		boolean editorFree = false;
		try {
			// The dongle is read again on each call; a read error, a parse error or any other
			// DongleProtectException answers false.
			dp.init(null);
			boolean epFree = dp.getProperty(1, 2);
			boolean ipcFree = dp.getProperty(2, 2);

			String sernr = getSernr();
			// Free use needs both a serial of the matching kind and that kind's dongle flag; the
			// serial goes to the Utils checks unchanged, even when it is null.
			if(Utils.isEvbeLorSernr(sernr) && epFree) {
				return true;
			} else if(Utils.isIpcSernr(sernr) && ipcFree) {
				return true;
			}
			
		} catch (DPReadException e) {
			return false;
		} catch (DPParseException e) {
			// Error code 1 also shows a message on the root frame before returning false.
			if(e.getError() == 1) {
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						"This dongle expired. Please contact Sample Automation Ltd to reactivate this dongle.");
			}
			return false;
		} catch (DongleProtectException e) {
			return false;
		}
		return editorFree;
	}
	
	public boolean isConfigToolFree() {
		boolean editorFree = false;
		try {
			// Same checks as isEditorFree, but reads both flags with 1 as the second argument
			// instead of 2.
			dp.init(null);

			boolean epFree = dp.getProperty(1, 1);
			boolean ipcFree = dp.getProperty(2, 1);

			String sernr = getSernr();
			if(Utils.isEvbeLorSernr(sernr) && epFree) {
				return true;
			} else if(Utils.isIpcSernr(sernr) && ipcFree) {
				return true;
			}
			
		} catch (DPReadException e) {
			return false;
		} catch (DPParseException e) {
			if(e.getError() == 1) {
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						"This dongle expired. Please contact Sample Automation Ltd to reactivate this dongle.");
			}
			return false;
		} catch (DongleProtectException e) {
			return false;
		}
		return editorFree;
	}
}

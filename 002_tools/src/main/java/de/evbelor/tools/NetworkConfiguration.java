/*
 * Reads and changes a device's network settings over a multicast channel through a Swing dialog.
 * showNetworkConfiguration starts a worker thread that sends a getConfiguration request through
 * ParameterGetRequest. It polls for about five seconds while a wait window blocks the owner frame,
 * then passes the reply to the dialog on the event thread. On OK the entries are validated, packed
 * into JSON, encrypted with AES under an MD5-derived key and sent as a setConfiguration request on
 * another worker thread. The reply's msg_no decides between reporting success and reopening the
 * dialog. Both request classes share the MulticastThread and match replies by command and a random
 * invoke id.
 */
package de.evbelor.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.pelravan.globals.HashUtils;
import de.pelravan.json.JsonUtils;
import de.evbelor.net.mcast.DatagramListener;
import de.evbelor.net.mcast.DatagramListenerAdapter;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.BodyJSON;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.utils.Base64;
import de.evbelor.utils.NetworkValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;

/**
 * Network configuration tool.
 */
public class NetworkConfiguration {
	/**
	 * Only gates console logging of the save request, which leaves out the sshString entry.
	 */
	final static public boolean DEBUG = true;
	final int MAX_WAIT_TIME = 5000;
	
	/**
	 * Addresses the target device in both requests, and its digit count picks the key-derivation
	 * rule in saveNetworkConfiguration.
	 */
	private int sernr;
	/**
	 * Parsed as dotted numbers to choose how the admin password becomes key material.
	 */
	private String version;
    private MulticastThread mt;
    
    /**
     * Kept as fields, so a reopened dialog shows the earlier entries.
     * openNetworkConfigurationDialog refills only the non-password fields, which leaves the two
     * password fields as typed.
     */
    private JPasswordField inputEpSSHString = new JPasswordField();
    private JPasswordField inputAdminPassword = new JPasswordField();
    private JTextField inputEpName = new JTextField();
    private JCheckBox inputUseDhcp = new JCheckBox();
    private JTextField inputIPAddress = new JTextField();
    private JTextField inputNetmask = new JTextField();
    private JTextField inputGateway = new JTextField();
    private JTextField inputDnsServer1 = new JTextField();
    private JTextField inputDnsServer2 = new JTextField();
    private JTextField inputDnsServer3 = new JTextField();
    private JFrame owner;
	/**
	 * An empty adapter on the glass pane makes it consume mouse events, so the frame beneath
	 * ignores clicks while a request runs.
	 */
	private MouseListener clickBlocker = new MouseAdapter() {};
    /**
     * Non-null only while the wait window is shown; read and written only inside runnables on the
     * event thread.
     */
    private JWindow waitDlg;
    
    public NetworkConfiguration(JFrame owner, MulticastThread mt, int sernr, String version) {
    	this.owner = owner;
    	this.mt = mt;
    	this.sernr = sernr;
    	this.version = version;
    	// Keeps the static-address fields' enabled state in step with the DHCP checkbox as the
    	// user toggles it.
    	inputUseDhcp.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				checkGUI();
			}
		});
    }

	/**
	 * Disables the address, netmask, gateway and DNS fields whenever DHCP is selected.
	 */
	private void checkGUI() {
		boolean dhcp = inputUseDhcp.isSelected();
		inputIPAddress.setEnabled(!dhcp);
		inputNetmask.setEnabled(!dhcp);
		inputGateway.setEnabled(!dhcp);
		inputDnsServer1.setEnabled(!dhcp);
		inputDnsServer2.setEnabled(!dhcp);
		inputDnsServer3.setEnabled(!dhcp);
	}
    
	/**
	 * Returns at once. The blocking read runs on its own thread, and the dialog opens on the event
	 * thread only if a data object came back.
	 */
	public void showNetworkConfiguration() {  
        new Thread() {
			public void run() {
		        final JsonObject data = getNetworkParameters();
		        if (data == null) return;

				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						openNetworkConfigurationDialog(data);
					}
				});
			}
        }.start();
    }

	/**
	 * Blocks the calling thread for up to 100 × 50 ms = 5 s. It returns null on timeout, or when
	 * the device answered with a "message" instead of data; the user is told about either case on
	 * the event thread.
	 */
	private JsonObject getNetworkParameters() {
		setGlassPaneVisible(true,Messages.getString("message.reading_network_properties"));
        final ParameterGetRequest req = new ParameterGetRequest();
        req.startRequest();
        for (int i=0; ((!req.isFinished())&&(i<100)); i++)
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
                        
        // Queued before the error dialog below, so the wait window is gone before any message
        // appears.
        setGlassPaneVisible(false,null);

        EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!req.isFinished()) {
					// Removes the listener so that a late reply no longer changes this request.
					req.cancelRequest();
					JOptionPane.showMessageDialog(owner,Messages.getString("message.read_no_response"));
				} else if (req.getData() == null) {
					JOptionPane.showMessageDialog(owner,Messages.getString("message.read_error_response"));
				}
			}
		});

        return req.getData();
	}

	/**
	 * Single-use request object. Its fields are volatile because the multicast listener writes
	 * them and the polling thread reads them.
	 */
	class ParameterGetRequest {
        private volatile JsonObject data = null;
        private volatile boolean finished = false;
        private DatagramListener listener;
        
		public void startRequest() {
			final EpDatagram dg;

			// A random id from 0 to 32766; only replies carrying the same id are accepted.
			final short invokeId = (short) (Math.random()*32767.0);
			// These keys are the ones openNetworkConfigurationDialog reads and the save request
			// writes back.
			JsonArray input = new JsonArray();
			input.add(new JsonPrimitive("name"));
			input.add(new JsonPrimitive("use_dhcpc"));
			input.add(new JsonPrimitive("ether_ip"));
			input.add(new JsonPrimitive("ether_nm"));
			input.add(new JsonPrimitive("default_gw"));
			input.add(new JsonPrimitive("dns_server1"));
			input.add(new JsonPrimitive("dns_server2"));
			input.add(new JsonPrimitive("dns_server3"));

			dg = EpDatagram.getDatagram(
					(short) 8,
					MCastGlobals.BMX_MCAST_TYPE_CONFIG,
					BodyJSON.getConfigurationRequest(invokeId, sernr, input));
			
			listener = new DatagramListenerAdapter() {
				public void receivedJSON(EpDatagram packet_in,InetAddress addr,int port) {
					if (packet_in.getBody() instanceof BodyJSON) {
						BodyJSON body = (BodyJSON) packet_in.getBody();
						if (body.checkCommand("getConfiguration")&&(body.checkInvokeId(invokeId))) {
							// A "response" carries the values. A "message" ends the request with
							// data still null, which getNetworkParameters reports as an error
							// reply.
							if (body.checkType("response")) {
						    	mt.removeListener(this);
								// data is assigned before the volatile finished flag, so a poller
								// that sees finished also sees data.
								data = body.getJSON().getAsJsonObject("data");
								System.out.println("got answer: "+data.toString());
								finished = true;
							} else if (body.checkType("message")) {
						    	mt.removeListener(this);
								finished = true;
							}	
						}
					}
				}
			};
			// The listener is registered before sending, so a fast reply is not missed.
			mt.addListener(listener);
			System.out.println("sending mcast config request");
			mt.sendBytes(dg.getBytes());
		}
		public void cancelRequest() {
	    	mt.removeListener(listener);
		}
		
		public boolean isFinished() {
			return finished;
		}
		public JsonObject getData() {
			return data;
		}
    }
	
	/**
	 * Runs on the event thread and opens a modal dialog; Cancel does nothing. After a failed save
	 * it is called with the sent props, which hold the same keys and so refill the fields with the
	 * user's values.
	 */
	private void openNetworkConfigurationDialog(JsonObject data) {
		inputEpName.setText(JsonUtils.getString(data, "name", ""));
		// The checkbox is ticked only for the exact value "yes". A missing key counts as "no".
		inputUseDhcp.setSelected("yes".equals(JsonUtils.getString(data, "use_dhcpc", "no")));
		inputIPAddress.setText(JsonUtils.getString(data, "ether_ip", ""));
		inputNetmask.setText(JsonUtils.getString(data, "ether_nm", ""));
		inputGateway.setText(JsonUtils.getString(data, "default_gw", ""));
		inputDnsServer1.setText(JsonUtils.getString(data, "dns_server1", ""));
		inputDnsServer2.setText(JsonUtils.getString(data, "dns_server2", ""));
		inputDnsServer3.setText(JsonUtils.getString(data, "dns_server3", ""));
		// Needed because setSelected does not fire an item event when the state is unchanged.
		checkGUI();
        if (JOptionPane.showConfirmDialog(owner,
        		new Object[] {
						Messages.getString("property.ssh_string"), inputEpSSHString,
						Messages.getString("property.admin_pw"), inputAdminPassword,
						Messages.getString("property.name"), inputEpName,
						Messages.getString("property.use_dhcp"), inputUseDhcp,
						Messages.getString("property.ip_address"), inputIPAddress,
						Messages.getString("property.subnet_mask"), inputNetmask,
						Messages.getString("property.gateway"), inputGateway,
						Messages.getString("property.dns_server")+" 1", inputDnsServer1,
						Messages.getString("property.dns_server")+" 2", inputDnsServer2,
						Messages.getString("property.dns_server")+" 3", inputDnsServer3,
				},
				Messages.getString("title.network_configuration"),
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
     		char[] sshString = inputEpSSHString.getPassword();
     		char[] adminPw = inputAdminPassword.getPassword();
     		String ep_name = inputEpName.getText();
     		String use_dhcp = inputUseDhcp.isSelected() ? "yes" : "no";
     		String ip = inputIPAddress.getText();
     		String netmask = inputNetmask.getText();
     		String gateway = inputGateway.getText();
     		String dns1 = inputDnsServer1.getText();
     		String dns2 = inputDnsServer2.getText();
     		String dns3 = inputDnsServer3.getText();
     		// Zero means valid. Codes 1 to 11 map to specific messages, and any other nonzero code
     		// keeps the generic text.
     		int result = NetworkValidator.validate(ip, netmask, gateway, dns1, dns2, dns3);
     		if (result != 0) {
     			String msg = Messages.getString("validation.unknown_error");
     			switch (result) {
     			case 1:
     				msg = Messages.getString("validation.ip_invalid")+": "+ip;
     				break;
     			case 2:
     				msg = Messages.getString("validation.ip_restricted")+": "+ip;
     				break;
     			case 3:
     				msg = Messages.getString("validation.ip_equals_broadcast");
     				break;
     			case 4:
     				msg = Messages.getString("validation.ip_equals_network");
     				break;
     			case 5:
     				msg = Messages.getString("validation.ip_reserved");
     				break;
     			case 6:
     				msg = Messages.getString("validation.netmask_invalid")+": "+netmask;
     				break;
     			case 7:
     				msg = Messages.getString("validation.gateway_invalid")+": "+gateway;
     				break;
     			case 8:
     				msg = Messages.getString("validation.gateway_unreachable");
     				break;
     			case 9:
     				msg = Messages.getString("validation.dns_invalid")+" #1 "+dns1;
     				break;
     			case 10:
     				msg = Messages.getString("validation.dns_invalid")+" #2 "+dns2;
     				break;
     			case 11:
     				msg = Messages.getString("validation.dns_invalid")+" #3 "+dns3;
     				break;
     			}
     			
     			JOptionPane.showMessageDialog(owner, Messages.getString("message.validation_error")+": "+msg);
     			// Reopens with the device values from data, so edits to the non-password fields
     			// are replaced. The dialog then runs again in this same call.
     			openNetworkConfigurationDialog(data);
     			return;
     		}
     		
     		final JsonObject props = new JsonObject();
     		// The SSH string is sent inside the encrypted payload. The admin password is not; it
     		// serves only as key material.
     		props.addProperty("sshString", new String(sshString));
     		props.addProperty("name", ep_name);
     		props.addProperty("use_dhcpc", use_dhcp);
     		props.addProperty("ether_ip", ip);
     		props.addProperty("ether_nm", netmask);
     		props.addProperty("default_gw", gateway);
     		props.addProperty("dns_server1", dns1);
     		props.addProperty("dns_server2", dns2);
     		props.addProperty("dns_server3", dns3);
     		
     		final String adminString = new String(adminPw);
     		
     		// Saving blocks while it polls for a reply, so it runs off the event thread. Any
     		// exception, such as an unparsable version, is shown to the user.
     		new Thread() {
     			public void run() {
     		         	try {
    						saveNetworkConfiguration(props, adminString);
    					} catch (final Exception e1) {
    						EventQueue.invokeLater(new Runnable() {
    							public void run() {
     								JOptionPane.showMessageDialog(owner, Messages.getString("message.unable_to_prep_data")+" ("+e1.getMessage()+").");
    							}
    						});
    						e1.printStackTrace();
    					}
     			}
     		}.start();
        }
	}
	
	private void saveNetworkConfiguration(final JsonObject props, String adminPw) throws Exception {
		if (DEBUG) {
			// log the request without the SSH string
			JsonObject logged = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : props.entrySet())
				if (!"sshString".equals(entry.getKey()))
					logged.add(entry.getKey(), entry.getValue());
			System.out.println("Request: "+logged.toString());
		}
		
		Cipher cipher = Cipher.getInstance("AES");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The version is split on dots or "-pre": "3.0.1-pre2" gives [3, 0, 1, 2]. A non-numeric
		// part throws NumberFormatException to the caller.
		String[] parts = version.split("\\.|-pre");
		int[] vparts = new int[parts.length];
		for (int i=0; i<parts.length; i++)
			vparts[i] = Integer.parseInt(parts[i]);
		String sernrStr = Integer.toString(sernr);
		// Pads the serial number on the left to 12 characters: 912345678 becomes "BT0912345678",
		// and 12345 becomes "BT0000012345". Only a nine-digit number starting with 9 yields the
		// "BT09" prefix.
		String snrHex = "BT0000000000".substring(0, 12 - sernrStr.length()) + sernrStr;
		boolean bt09 = snrHex.startsWith("BT09");
		// newer firmware expects the hashed admin password as key material
		boolean newHash;
		// Needs at least three version parts. With the BT09 prefix, 1.6 or later qualifies;
		// otherwise 3.0.1 or later. For example, "3.0.1" qualifies but "3.0" does not.
		if (bt09)
			newHash = (vparts.length >= 3) && ((vparts[0] > 1) || ((vparts[0] == 1) && (vparts[1] >= 6)));
		else
			newHash = (vparts.length >= 3) && ((vparts[0] > 3) || ((vparts[0] == 3) && (vparts[1] > 0)) || ((vparts[0] == 3) && (vparts[1] == 0) && (vparts[2] >= 1)));
			
		if (newHash) {
			md5.update(HashUtils.doHash("admin",adminPw).getBytes(Charset.forName("ISO-8859-1")));
		} else {
			md5.update(adminPw.getBytes(Charset.forName("UTF-8")));
		}
		// The 16-byte MD5 digest gives an AES-128 key. The "AES" transformation uses the
		// provider's default mode and padding.
		SecretKeySpec key = new SecretKeySpec(md5.digest(), "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encryptedData = cipher.doFinal(props.toString().getBytes(Charset.forName("ISO-8859-1")));
		// Payloads over 1024 encrypted bytes are dropped with only a console line. No wait window
		// is shown yet at this point, so none needs hiding.
		if (encryptedData.length > 1024) {
			System.out.println("to much data");
			return;
		} else {
			System.out.println("sending encrypted data: "+encryptedData.length);
		}
        setGlassPaneVisible(true,Messages.getString("message.writing_network_properties"));
		final EpDatagram dg;
		final ParameterSetRequest req = new ParameterSetRequest();
		final short invokeId = (short) (Math.random()*32767.0);
		dg = EpDatagram.getDatagram(
				(short) 8,
				MCastGlobals.BMX_MCAST_TYPE_CONFIG,
				BodyJSON.setConfigurationRequest(invokeId, sernr, Base64.toBase64(encryptedData)));
		// dg must carry the same invokeId the listener matches on.
		req.startRequest(dg,invokeId);
        
		// The same 5 s polling limit as the read.
		for (int i=0; ((!req.isFinished())&&(i<100)); i++)
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
                        
        setGlassPaneVisible(false,null);

        EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!req.isFinished()) {
					req.cancelRequest();
					JOptionPane.showMessageDialog(owner,Messages.getString("message.unable_to_save"));
					openNetworkConfigurationDialog(props);
				} else {
					// msg_no 0 means saved. Codes 1 to 3 name the faulty input, and anything else,
					// including -1 for a missing msg_no, shows the code and text. Every outcome
					// except 0 reopens the dialog.
					switch (req.getErrno()) {
					case 0:
						JOptionPane.showMessageDialog(owner,Messages.getString("message.saved_successfully"));
						// The subclass hook runs only after a confirmed save, on the event thread.
						finished(true);
						break;
					case 1:
						JOptionPane.showMessageDialog(owner,Messages.getString("message.invalid_ssh_string"));
						openNetworkConfigurationDialog(props);
						break;
					case 2:
						JOptionPane.showMessageDialog(owner,Messages.getString("message.wrong_admin_pw"));
						openNetworkConfigurationDialog(props);
						break;
					case 3:
						JOptionPane.showMessageDialog(owner,Messages.getString("message.invalid_data"));
						openNetworkConfigurationDialog(props);
						break;
					default:
						JOptionPane.showMessageDialog(owner,Messages.getString("message.unknown_error")+" ("+req.getErrno()+": "+req.getMessage()+").");
						openNetworkConfigurationDialog(props);
						break;
					}
				}
			}
		});
	}

	/**
	 * Ends only on a "message" reply to setConfiguration. errno stays -1 until then.
	 */
	class ParameterSetRequest {
        private volatile int errno = -1;
        private volatile String message = null;
        private volatile boolean finished = false;
        private DatagramListener listener;
        
		public void startRequest(final EpDatagram dg, final int invokeId) {
			listener = new DatagramListenerAdapter() {
				public void receivedJSON(EpDatagram packet_in,InetAddress addr,int port) {
					if (packet_in.getBody() instanceof BodyJSON) {
						BodyJSON body = (BodyJSON) packet_in.getBody();
						if (body.checkCommand("setConfiguration")&&(body.checkInvokeId(invokeId))&&body.checkType("message")) {
							System.out.println("finished ParameterSetRequest");
					    	mt.removeListener(this);
					    	errno = JsonUtils.getInt(body.getJSON(), "msg_no", -1);
					    	message = JsonUtils.getString(body.getJSON(), "msg", "");
					    	finished = true;
						}
					}
				}
			};
			mt.addListener(listener);
			mt.sendBytes(dg.getBytes());
		}
		public void cancelRequest() {
	    	mt.removeListener(listener);
		}
		
		public boolean isFinished() {
			return finished;
		}
		public String getMessage() {
			return message;
		}
		public int getErrno() {
			return errno;
		}
    }
	
	/**
	 * Posts its work to the event thread, so worker threads may call it; calls take effect in the
	 * order posted. A show while a window exists only reshows the glass pane. A hide expects an
	 * earlier show, since it disposes waitDlg.
	 */
	private void setGlassPaneVisible(final boolean visible,final String msg) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
		        if (visible) {
		        	owner.getGlassPane().setVisible(true);
		        	owner.getGlassPane().addMouseListener(clickBlocker);
		        	if (waitDlg != null) return;
		        	waitDlg = new JWindow(owner);
		        	waitDlg.getContentPane().setLayout(new BorderLayout());
		        	JLabel label = new JLabel(msg);
		        	label.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.black),
		        			BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		        	waitDlg.getContentPane().add(label,BorderLayout.CENTER);
		        	waitDlg.pack();
		        	waitDlg.setLocationRelativeTo(owner);
		        	waitDlg.setAlwaysOnTop(true);
		        	waitDlg.setVisible(true);
		        } else {
		        	owner.getGlassPane().setVisible(false);
		        	owner.getGlassPane().removeMouseListener(clickBlocker);
		        	waitDlg.dispose();
		        	waitDlg = null;
		        }
			}
		});
	}

	/**
	 * Empty hook for subclasses. It is called with true after a successful save.
	 */
	protected void finished(boolean success) {
	}
}

package de.evbelor.net.bmx.eibaddress2;

import de.evbelor.net.bmx.BMXTelegram;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EIBAddressObject2 {

	public final static int TYPE_ADDRESSOBJECT = 0;
	public final static int TYPE_ADDRESS = 1;

	public final static int ADDRESSOBJECT_MAX_ADDRESS_COUNT = 5;
	public final static String OBJECT = "(?:\\d+\\/){1,2}\\d+";
	/**
	 * One address, optionally followed by one to four more in parentheses, five in all. Only the
	 * shape is checked here; EIBAddress2 validates each captured group.
	 */
	public final static String COMMUNICATION_OBJECT = "\\A((?:\\d+\\/){1,2}\\d+){1}(?:\\(((?:\\d+\\/){1,2}\\d+){1}(?:,((?:\\d+\\/){1,2}\\d+))?(?:,((?:\\d+\\/){1,2}\\d+))?(?:,((?:\\d+\\/){1,2}\\d+))?+\\))?\\Z";
	public final static Pattern PATTERN = Pattern.compile(COMMUNICATION_OBJECT, Pattern.CANON_EQ);

	private ArrayList<EIBAddress2> addresses;
	private ArrayList<EIBAddressListener2> listeners;
	private boolean active;

	private BMXTelegram currentTelegram;

	/**
	 * Constructor for a object and therefore, a new list of EIBAddress's
	 * parsed from the given string; active only if parsing succeeds.
	 */
	public EIBAddressObject2(String s) {
		super();
		addresses = new ArrayList<EIBAddress2>();
		listeners = new ArrayList<EIBAddressListener2>();
		active = true;
		// A null s throws NullPointerException from Pattern.matcher. If parsing fails, addresses
		// parsed before the bad one stay in the list while active is false.
		active = parseEIBAddress(s);
	}

	public EIBAddressObject2(EIBAddress2 address) {
		addresses = new ArrayList<EIBAddress2>();
		listeners = new ArrayList<EIBAddressListener2>();
		active = true;
		addresses.add(address);
	}

	public EIBAddressObject2(int[] addresses) {
		this.addresses = new ArrayList<EIBAddress2>();
		listeners = new ArrayList<EIBAddressListener2>();
		active = true;
		// A zero ends the list, so trailing zero padding is ignored. Values that
		// EIBAddress2.getAddress rejects are added as null entries.
		for (int element : addresses) {
			if (element == 0) {
				break;
			}
			this.addresses.add(EIBAddress2.getAddress(element));
		}
	}

	/**
	 * Returns the internal address list as an int array of EIBAddress's
	 * integer address.
	 * 
	 * @return integer addresses in list order.
	 */
	public int[] getAddressObjectAsInteger() {
		int[] out = new int[this.getAddressCount()];
		for (int i = 0; i < this.getAddressCount(); i++) {
			out[i] = this.addresses.get(i).getIntAddress();
		}
		return out;
	}

	/**
	 * Returns the length of the internal address list.
	 * 
	 * @return number of addresses.
	 */
	public int getAddressCount() {
		return this.addresses.size();
	}

	/**
	 * Returns the status of the current address object.
	 * 
	 * @return boolean active.
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Returns the internal address list as a string representation,
	 * e.g. "main(second,third)".
	 * 
	 * @return formatted string.
	 */
	public String getAddressObjectAsString() {
		StringBuffer sb = new StringBuffer();

		if (addresses.size() > 0) {
			sb.append(addresses.get(0).getStrAddress());

			if (addresses.size() > 1) {
				sb.append("(");
				// Example output: "1/2/3(1/2/4,1/2/5)".
				for (int i = 1; i < addresses.size(); i++) {
					if (i > 1) {
						sb.append(",");
					}
					sb.append(addresses.get(i).getStrAddress());
				}
				sb.append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the EIBAddress at the given index.
	 * 
	 * @param index
	 *            pointing to the EIBAddress in the list.
	 * @return EIBAddress on the index.
	 */
	public EIBAddress2 getAddress(int index) {
		// An index at or past the end returns null, but a negative index throws from ArrayList.
		if (index < this.addresses.size()) {
			return this.addresses.get(index);
		}
		return null;
	}

	/**
	 * Returns the address for sending data.
	 * 
	 * @return returns sendaddress.
	 */
	public int getSendAddress() {
		// Returns -1 when the list is empty, because the first address is the send address.
		if (this.getAddressCount() == 0) {
			return -1;
		}
		return this.getAddress(0).getIntAddress();
	}

	/**
	 * Appends a new address to the end of the list.
	 * 
	 * @param address
	 *            as an EIBAddress.
	 */
	public void addAddress(EIBAddress2 address) {
		this.addresses.add(address);
	}

	/**
	 * Adds a new EIBAddress at the given index.
	 * 
	 * @param address
	 *            as an EIBAddress.
	 * @param index
	 *            in the list.
	 */
	public void addAddress(EIBAddress2 address, int index) {
		this.addresses.add(index, address);
	}

	/**
	 * Moves the EIBAddress at the index to the front of the list. The first
	 * address is used as the send address.
	 * 
	 * @param index
	 *            of the address in the list.
	 */
	public void makeMaster(int index) {
		// The element is removed before it is reinserted at 0, so the other addresses keep their
		// relative order.
		this.addresses.add(0, this.addresses.remove(index));
	}

	/**
	 * remove the address from the list at the given index.
	 * 
	 * @param index
	 *            of the address in the list.
	 */
	public void removeAddress(int index) {
		this.addresses.remove(index);
	}

	public static boolean isValidAddressObjectString(String str) {
		if (str != null) {
			Matcher m = PATTERN.matcher(str);
			if (m.matches()) {
				for (int i = 0; i < m.groupCount(); i++) {
					// Optional groups that did not match are null and are skipped.
					if (m.group(i + 1) != null && !EIBAddress2.isValid(m.group(i + 1))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The address string is compared with a pattern to see if it is a valid
	 * address object
	 * 
	 * @param adrStr
	 *            address as string
	 * @return true if valid and false otherwise
	 */
	private boolean parseEIBAddress(String adrStr) {
		boolean resp = false;
		Matcher match = PATTERN.matcher(adrStr);

		if (match.matches()) {
			resp = true;

			for (int i = 0; i < match.groupCount(); i++) {
				if (match.group(i + 1) != null) {
					EIBAddress2 address = EIBAddress2.getAddress(match.group(i + 1));
					if (address == null) {
						return false;
					}
					this.addAddress(address);
				} else {
					// Optional groups fill in order, so the first null group means no later group
					// matched.
					break;
				}
			}
		}
		return resp;
	}

	public void newTelegram(BMXTelegram tel) {
		if (tel == null)
			return;

		// Only the first address equal to the telegram's address is considered.
		for (EIBAddress2 element : addresses) {
			if (element.getIntAddress() == tel.getAddress()) {
				// Telegrams older than the current one are ignored; an equal date replaces it.
				if (currentTelegram == null || currentTelegram.getDate() <= tel.getDate()) {
					int statusFunktion = tel.getStatusFunction();
					if (statusFunktion == 1 || statusFunktion == 2
							|| statusFunktion == 5
							|| statusFunktion == 6
							|| statusFunktion == 7) {
						currentTelegram = tel;
						for (EIBAddressListener2 listener : listeners) {
							try {
								// Each listener is isolated, so one that throws does not stop the
								// rest from being notified.
								listener.addressUpdated(this);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				break;
			}
		}
	}

	public BMXTelegram getLastTelegram() {
		return currentTelegram;
	}

	public void addEIBAddressListener2(EIBAddressListener2 listener) {
		listeners.add(listener);
	}

	public void removeEIBAddressListener2(EIBAddressListener2 listener) {
		listeners.remove(listener);
	}

	/**
	 * Method for inerhitance of a read/write object. If there is no need for
	 * initialzing nothing needs to be done at this point.
	 * 
	 * @return true if an initialization package is available
	 */
	public boolean initialize() {
		// With the default null package this returns false; subclasses override
		// getInitializationPackage to take part.
		return getInitializationPackage() != null;
	}

	/**
	 * Package byte[] can be aquired for optional initialization of a object.
	 * 
	 * @return a byte[] initialization package.
	 */
	public byte[] getInitializationPackage() {
		return null;
	}
}

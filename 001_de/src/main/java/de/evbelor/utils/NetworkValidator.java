package de.evbelor.utils;

/**
 * Checks the network settings of the configuration dialog. Result: 0 valid, 1 IP address invalid,
 * 2 IP address restricted (0.x.x.x, loopback, multicast), 3 IP address equals the broadcast
 * address, 4 IP address equals the network address, 5 IP address reserved (240.0.0.0 and up,
 * link-local 169.254.x.x), 6 netmask invalid, 7 gateway invalid, 8 gateway not in the subnet,
 * 9-11 DNS server 1-3 invalid. Empty IP address and netmask (DHCP) skip the address checks; an
 * empty gateway or DNS server is allowed.
 */
public class NetworkValidator {

	public static int validate(String ip, String netmask, String gateway, String dns1, String dns2, String dns3) {
		boolean dhcp = ip.trim().length() == 0 && netmask.trim().length() == 0;
		long addr = parse(ip);
		long mask = parse(netmask);
		if (!dhcp) {
			if (addr < 0) return 1;
			int first = (int) (addr >> 24);
			if (first == 0 || first == 127 || (first >= 224 && first < 240)) return 2;
			if (first >= 240 || (addr >> 16) == 0xa9fe) return 5;
			long hosts = ~mask & 0xffffffffL;
			if (mask <= 0 || (hosts & (hosts + 1)) != 0) return 6;
			if ((addr & hosts) == hosts) return 3;
			if ((addr & hosts) == 0) return 4;
		}
		if (gateway.trim().length() > 0) {
			long gw = parse(gateway);
			if (gw < 0) return 7;
			if (!dhcp && (gw & mask) != (addr & mask)) return 8;
		}
		String[] dns = { dns1, dns2, dns3 };
		for (int i = 0; i < dns.length; i++)
			if (dns[i].trim().length() > 0 && parse(dns[i]) < 0) return 9 + i;
		return 0;
	}

	/**
	 * Dotted IPv4 address as a number, -1 when it is none.
	 */
	private static long parse(String s) {
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4) return -1;
		long value = 0;
		for (String p : parts) {
			if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255) return -1;
			value = (value << 8) | Integer.parseInt(p);
		}
		return value;
	}
}

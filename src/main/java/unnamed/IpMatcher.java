/*
 * Parses the rule value once, in the constructor, into network bytes and a prefix length; matches
 * then compares only the leading prefix bits.
 */
package unnamed;

import java.net.InetAddress;

/**
 * Matches an address against an IP rule's value, a single address or a CIDR block
 * ("10.0.0.0/8", "2001:db8::/32"). A null or unparsable value matches nothing.
 */
public final class IpMatcher {
    public final byte[] network;
    public final int prefixLength;

    public IpMatcher(String value) {
        byte[] parsed = null;
        int prefix = 0;
        if (value != null) {
            int slash = value.indexOf('/');
            String address = slash < 0 ? value : value.substring(0, slash);
            // Only literals are parsed, so a rule never causes a DNS lookup.
            if (address.indexOf(':') >= 0 || address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                try {
                    parsed = InetAddress.getByName(address).getAddress();
                    // Without a slash the whole address must match, 32 bits for IPv4 and 128 for
                    // IPv6; a bad number after the slash, or a prefix outside 0 to that bit count,
                    // leaves network null.
                    prefix = slash < 0 ? parsed.length * 8 : Integer.parseInt(value.substring(slash + 1));
                    if (prefix < 0 || prefix > parsed.length * 8) parsed = null;
                } catch (Exception e) {
                    parsed = null;
                }
            }
        }
        network = parsed;
        prefixLength = prefix;
    }

    public boolean matches(byte[] ip) {
        // An IPv4 address never matches an IPv6 rule, or the reverse, since the byte lengths
        // differ; a /0 rule matches every address of its family.
        if (network == null || ip.length != network.length) return false;
        int bits = prefixLength;
        for (int i = 0; bits > 0; i++, bits -= 8) {
            // Each byte takes up to 8 prefix bits: a /20 compares bytes 0 and 1 whole and byte 2
            // under mask 0xf0, then stops.
            int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
            if (((ip[i] ^ network[i]) & mask) != 0) return false;
        }
        return true;
    }
}

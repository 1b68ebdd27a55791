/*
 * Holds one parsed response with its list stored as given; as parseResponse builds it, each
 * address is 4 or 16 bytes.
 */
package unnamed;

import java.util.List;

/** A DNS answer: the name asked for, its A and AAAA addresses and their lowest TTL in seconds. */
public final class DnsParseResult {
    public final String name;
    public final List<byte[]> addresses;
    public final int ttl;

    public DnsParseResult(String name, List<byte[]> addresses, int ttl) {
        this.name = name;
        this.addresses = addresses;
        this.ttl = ttl;
    }
}

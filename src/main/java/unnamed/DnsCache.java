/*
 * Keeps a process-wide table from address bytes to host names with expiry times, and every public
 * method synchronizes on the class, so all threads share one view. put records or refreshes a
 * name, lookup returns the unexpired names, and sweep runs only when a new address arrives into a
 * full table.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The host names that DNS answers and sniffed requests gave each address, until their TTL runs out. */
public final class DnsCache {
    private static final HashMap<ByteBuffer, LinkedHashMap<String, Long>> hostsByAddress = new HashMap<>();

    public static synchronized void put(byte[] address, String host, int ttlSeconds) {
        // The array is cloned, so a caller that reuses its buffer can't change a stored key;
        // ByteBuffer keys compare by content.
        ByteBuffer key = ByteBuffer.wrap(address.clone());
        LinkedHashMap<String, Long> hosts = hostsByAddress.get(key);
        if (hosts == null) {
            // Past 4096 addresses the expired ones are swept out first.
            if (hostsByAddress.size() >= 4096) sweep(System.currentTimeMillis());
            // When nothing has expired the sweep frees nothing, and the table grows past 4096
            // anyway.
            hosts = new LinkedHashMap<>();
            hostsByAddress.put(key, hosts);
        }
        // Removing first moves a renewed host to the end of the insertion order, which lookup
        // treats as the latest; a TTL of 60 sets expiry to now plus 60000 ms.
        hosts.remove(host);
        hosts.put(host, System.currentTimeMillis() + ttlSeconds * 1000L);
    }

    /** The live names of an address, the latest first. */
    public static synchronized List<String> lookup(byte[] address) {
        LinkedHashMap<String, Long> hosts = hostsByAddress.get(ByteBuffer.wrap(address));
        ArrayList<String> names = new ArrayList<>();
        if (hosts == null) return names;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : hosts.entrySet()) {
            // Inserting each live name at index 0 reverses insertion order; expired names are
            // skipped here but stay stored until a sweep.
            if (entry.getValue() > now) names.add(0, entry.getKey());
        }
        return names;
    }

    private static void sweep(long now) {
        Iterator<LinkedHashMap<String, Long>> it = hostsByAddress.values().iterator();
        while (it.hasNext()) {
            LinkedHashMap<String, Long> hosts = it.next();
            hosts.values().removeIf(expiry -> expiry <= now);
            if (hosts.isEmpty()) it.remove();
        }
    }
}

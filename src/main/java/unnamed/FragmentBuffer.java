/*
 * Gathers the fragments of one datagram; fragments is a TreeMap, so the payloads come out in
 * ascending offset order.
 */
package unnamed;

import java.util.TreeMap;

/**
 * The parts of one datagram collected so far: the header of the fragment that opened it, the
 * payloads by offset, and the payload size, negative until the last fragment fixes it.
 */
public final class FragmentBuffer {
    public final byte[] header;
    public final TreeMap fragments = new TreeMap();
    public int totalLength = -1;
    public long lastUpdated;

    public FragmentBuffer(byte[] header) {
        this.header = header;
    }
}

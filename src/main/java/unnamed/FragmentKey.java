/*
 * Serves as the map key that groups the fragments of one datagram. equals and hashCode use the
 * same four fields, and the addresses are compared as strings, so two fragments match only when
 * protocol, identification and both hex texts all agree.
 */
package unnamed;

import java.util.Objects;

/** Identifies one fragmented datagram: protocol, identification and both addresses in hex. */
public final class FragmentKey {
    public final int protocol;
    public final int identification;
    public final String source;
    public final String destination;

    public FragmentKey(int protocol, int identification, String source, String destination) {
        this.protocol = protocol;
        this.identification = identification;
        this.source = source;
        this.destination = destination;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FragmentKey)) return false;
        FragmentKey other = (FragmentKey) o;
        return protocol == other.protocol && identification == other.identification
                && source.equals(other.source) && destination.equals(other.destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, identification, source, destination);
    }
}

/*
 * A single callback with no arguments, so a listener must read for itself whatever changed.
 */
package unnamed;

/** Told when the state it watches (the policy, the network, the app records) has changed. */
public interface Listener {
    void invoke();
}

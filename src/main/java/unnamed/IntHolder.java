/*
 * Wraps one int so code inside a lambda can change it.
 */
package unnamed;

/** A mutable int shared with a lambda. */
public final class IntHolder {
    public int value;
}

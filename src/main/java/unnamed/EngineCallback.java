/*
 * Carries only a kind byte and has no behaviour of its own.
 */
package unnamed;

/** kind 13: the forwarder's engine callback slot. */
public final class EngineCallback {
    public final byte kind;

    public EngineCallback(byte kind) {
        this.kind = kind;
    }
}

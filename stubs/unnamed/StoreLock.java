// Stands in for the lock object of lifecycle's ViewModelProvider, which the shrunk SupportActionModeWrapper takes.
package unnamed;

public final class StoreLock {
    public final byte kind;

    public StoreLock(byte kind) {
        this.kind = kind;
    }
}

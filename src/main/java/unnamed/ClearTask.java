package unnamed;

/** kind 2: drops the expired rules and temporary rules now. */
public final class ClearTask implements Runnable {
    public final byte kind;

    public ClearTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        PolicyStore.INSTANCE.pruneExpired(System.currentTimeMillis());
    }
}

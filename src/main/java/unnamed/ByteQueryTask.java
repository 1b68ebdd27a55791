package unnamed;

/**
 * Predicates over parsed JSON entries. kind 9: the temporary rule of a Pair has not expired (its
 * expiresAt is after now); kind 11: the entry is null (it did not parse).
 */
public final class ByteQueryTask implements UnaryFunction {
    public final byte kind;

    public ByteQueryTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 9:
                return ((TemporaryRule) ((Pair) obj).second).expiresAt > System.currentTimeMillis();
            default:
                return obj == null;
        }
    }
}

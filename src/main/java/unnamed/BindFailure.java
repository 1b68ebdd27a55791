package unnamed;

/** Stands for a result that failed, holding why. */
public final class BindFailure {
    public final Throwable exception;

    public BindFailure(Throwable exception) {
        this.exception = exception;
    }
}

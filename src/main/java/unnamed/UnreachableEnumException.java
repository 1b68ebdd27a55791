package unnamed;

/** Thrown where a switch over an enum meets a constant it does not know. */
public final class UnreachableEnumException extends RuntimeException {
}

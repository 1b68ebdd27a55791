/*
 * An immutable verdict and reason; verdict 0 blocks neither direction, 1 only outbound and 2 only
 * inbound.
 */
package unnamed;

/** The directions blocked for a connection (bit 1 out, bit 2 in; 3 denies it) and why. */
public final class RuleDecision {
    public final int verdict;
    public final String reason;

    public RuleDecision(int verdict, String reason) {
        this.verdict = verdict;
        this.reason = reason;
    }
}

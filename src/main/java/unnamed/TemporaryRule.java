/*
 * An immutable action and expiry time; JsonEntryMapper builds it from a stored action name and
 * expiresAt.
 */
package unnamed;

/** Allows or blocks a whole app until expiresAt. */
public final class TemporaryRule {
    public final RulePolicy action;
    public final long expiresAt;

    public TemporaryRule(RulePolicy action, long expiresAt) {
        this.action = action;
        this.expiresAt = expiresAt;
    }
}

/*
 * Holds one rule as an immutable value: every field is final, so changing a rule means building a
 * new instance.
 */
package unnamed;

/**
 * One stored rule of an app (key): what it matches (type, value and, for URL rules, a path
 * prefix), the directions it covers (dir: bit 1 out, bit 2 in), its priority, when it expires (0 or
 * less never) and its action.
 */
public final class FirewallRule {
    public final String id;
    public final String key;
    public final RuleTarget type;
    public final String value;
    public final String path;
    /**
     * dir 3 covers both directions, 1 only outgoing and 2 only incoming.
     */
    public final int dir;
    public final int priority;
    public final long expiresAt;
    public final RulePolicy action;

    public FirewallRule(String id, String key, RuleTarget type, String value, String path, int dir,
                        int priority, long expiresAt, RulePolicy action) {
        this.id = id;
        this.key = key;
        this.type = type;
        this.value = value;
        this.path = path;
        this.dir = dir;
        this.priority = priority;
        this.expiresAt = expiresAt;
        this.action = action;
    }
}

/*
 * Holds one FirewallRule, set once by the constructor and never reassigned.
 */
package unnamed;

public final class RuleRow {
    public final FirewallRule rule;

    public RuleRow(FirewallRule rule) {
        this.rule = rule;
    }
}

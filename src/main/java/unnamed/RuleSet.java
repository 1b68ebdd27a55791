/*
 * Holds one key's rules compiled once into RuleMatch objects, and answers domain queries by OR-ing
 * the block bits of every rule that matches.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** One key's rules, compiled in list order. */
public final class RuleSet {
    public static final RuleSet EMPTY = new RuleSet(Constants.EMPTY);

    public final List<RuleMatch> rules;

    public RuleSet(List<FirewallRule> source) {
        rules = new ArrayList<>(source.size());
        for (FirewallRule rule : source) {
            rules.add(new RuleMatch(rule));
        }
    }

    /** The direction bits that this key's domain rules block for host (0 for none). */
    public int matchDomain(String host) {
        int bits = 0;
        for (RuleMatch rule : rules) {
            // Every matching rule adds its bits, whatever its position or priority: an out rule
            // for example.com and an in rule for a.example.com give 3 for host a.example.com.
            if (NullChecks.matchesHost(rule.domain, host)) bits |= rule.flags;
        }
        return bits;
    }
}

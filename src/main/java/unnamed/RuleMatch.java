/*
 * Compiles one FirewallRule into lowercased, trimmed fields, leaving the fields of the other rule
 * types null so queries of those types never match this rule.
 */
package unnamed;

import java.util.Locale;

/**
 * A FirewallRule compiled for matching. Each rule answers only the queries of its own type: an IP
 * rule's matcher, a domain rule's domain, a URL rule's pattern and path prefix; the others never
 * match. flags are the directions the rule blocks, 0 for a rule that does not block.
 */
public final class RuleMatch {
    public final IpMatcher matcher;
    public final String domain;
    public final String pattern;
    public final String pathPrefix;
    /** A longer path prefix is more specific. */
    public final int specificity;
    public final Integer priority;
    public final int flags;

    public RuleMatch(FirewallRule rule) {
        String value = rule.value.trim().toLowerCase(Locale.ROOT);
        matcher = new IpMatcher(rule.type == RuleTarget.IP ? value : null);
        domain = rule.type == RuleTarget.DOMAIN ? value : null;
        pattern = rule.type == RuleTarget.URL ? value : null;
        pathPrefix = rule.path;
        // Specificity is the path's length in characters: path /api/v1 gives 7.
        specificity = rule.path.length();
        priority = rule.priority;
        // Only the low two bits of dir count, and only for BLOCK: dir 7 gives 3, and an ALLOW rule
        // gives 0 whatever its dir.
        flags = rule.action == RulePolicy.BLOCK ? rule.dir & 3 : 0;
    }
}

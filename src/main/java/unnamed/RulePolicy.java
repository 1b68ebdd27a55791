package unnamed;

/** What a rule or a network policy does; INHERIT leaves the decision to the other rules. */
public enum RulePolicy {
    ALLOW,
    BLOCK,
    INHERIT,
    ASK
}

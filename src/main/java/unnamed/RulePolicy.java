package unnamed;

/** Order fixed by the ordinal switches that read it. */
public enum RulePolicy {
    ALLOW,
    BLOCK,
    INHERIT,
    ASK
}

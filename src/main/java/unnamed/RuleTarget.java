package unnamed;

/** What a firewall rule matches. Order fixed by the ordinal switches that read it. */
public enum RuleTarget {
    IP,
    DOMAIN,
    URL;

    public static final EnumValueList ENTRIES = new EnumValueList(values());
}

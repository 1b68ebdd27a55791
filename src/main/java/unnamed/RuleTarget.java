/*
 * Three match types; ENTRIES wraps values() in this same order, and RuleMatch picks its field by
 * the rule's type.
 */
package unnamed;

/** What a firewall rule matches, in the order of the add rule dialog's choices. */
public enum RuleTarget {
    IP,
    DOMAIN,
    URL;

    public static final EnumValueList ENTRIES = new EnumValueList(values());
}

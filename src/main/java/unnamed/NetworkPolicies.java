/*
 * An immutable record of seven RulePolicy values, one for each network kind, which JsonEntryMapper
 * fills from the stored fields named after them.
 */
package unnamed;

/** An app's policy on each kind of network; INHERIT leaves the decision to the other rules. */
public final class NetworkPolicies {
    public final RulePolicy wifi;
    public final RulePolicy cellular;
    public final RulePolicy roaming;
    public final RulePolicy metered;
    public final RulePolicy lan;
    public final RulePolicy internet;
    public final RulePolicy unknownNetwork;

    /**
     * The seven arguments are all RulePolicy and taken in field order, so swapping two still
     * compiles but assigns the wrong policies.
     */
    public NetworkPolicies(RulePolicy wifi, RulePolicy cellular, RulePolicy roaming, RulePolicy metered,
                           RulePolicy lan, RulePolicy internet, RulePolicy unknownNetwork) {
        this.wifi = wifi;
        this.cellular = cellular;
        this.roaming = roaming;
        this.metered = metered;
        this.lan = lan;
        this.internet = internet;
        this.unknownNetwork = unknownNetwork;
    }
}

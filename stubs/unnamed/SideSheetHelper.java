// Stands in for material's internal side sheet settling helper, which CompatWrapper's constructor creates.
package unnamed;

public final class SideSheetHelper {
    public final CompatWrapper owner;
    public final byte kind;

    public SideSheetHelper(CompatWrapper owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }
}

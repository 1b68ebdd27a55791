// Stands in for material's internal bottom sheet settling helper, which CompatWrapper's constructor creates.
package unnamed;

public final class BottomSheetHelper {
    public final CompatWrapper owner;
    public final byte kind;

    public BottomSheetHelper(CompatWrapper owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }
}

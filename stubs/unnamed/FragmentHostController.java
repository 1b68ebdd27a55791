// Stands in for fragment's FragmentController, which CompatWrapper's resetState reads.
package unnamed;

public final class FragmentHostController {
    public final FragmentRegistry fragmentManager = new FragmentRegistry();
}

// Stands in for fragment's internal FragmentManager state, which CompatWrapper's resetState reads.
package unnamed;

public final class FragmentRegistry {
    public Object host;
    public boolean stateSaved;
    public boolean stopped;
    public Object nonConfig = new Object();
    public final FragmentStore store = new FragmentStore();
}

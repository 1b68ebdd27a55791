// Stands in for lifecycle's CreationExtras.Key.
package unnamed;

public final class ExtrasKey {
}

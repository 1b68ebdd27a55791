// Stands in for activity's BackEventCompat, the start of a back gesture.
package unnamed;

public final class GestureInfo {
}

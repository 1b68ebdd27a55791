/*
 * Maps an object to its string form with commas swapped for spaces via StringSplitter.replace.
 * Null input throws.
 */
package unnamed;

public final class CommaToSpaceFunction implements UnaryFunction {
    public static final CommaToSpaceFunction INSTANCE = new CommaToSpaceFunction();

    @Override
    public final Object invoke(Object obj) {
        obj.getClass();
        return StringSplitter.replace(obj.toString(), ",", " ");
    }
}

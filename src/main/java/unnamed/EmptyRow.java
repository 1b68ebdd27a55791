/*
 * Carries one text string as the placeholder row's content.
 */
package unnamed;

/** Stands where a section has nothing to show. */
public final class EmptyRow {
    public final String text;

    public EmptyRow(String text) {
        this.text = text;
    }
}

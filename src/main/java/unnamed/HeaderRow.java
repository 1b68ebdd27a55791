/*
 * Carries one title string as a section header's content.
 */
package unnamed;

/** A section title in the app screen's list. */
public final class HeaderRow {
    public final String title;

    public HeaderRow(String title) {
        this.title = title;
    }
}

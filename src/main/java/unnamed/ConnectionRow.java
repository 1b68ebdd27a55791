/*
 * A list row that carries one flow record for the app screen.
 */
package unnamed;

public final class ConnectionRow {
    public final FlowRecord flow;

    public ConnectionRow(FlowRecord flow) {
        this.flow = flow;
    }
}

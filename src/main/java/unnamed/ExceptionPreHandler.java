/*
 * Context element under the exception-handler key; _preHandler starts as this instance.
 */
package unnamed;

public final class ExceptionPreHandler extends ContextElementBase implements ExceptionHandlerElement {
    private volatile Object _preHandler = this;

    public ExceptionPreHandler() {
        super(ContextKeys.EXCEPTION_HANDLER);
    }
}

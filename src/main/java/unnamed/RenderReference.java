/*
 * A Listener bound to one AppDetailActivity: invoke posts that activity's refreshTask to its
 * mainHandler, so the work runs on that handler's thread whichever thread reported the change.
 */
package unnamed;

import com.mitetro.net.ui.AppDetailActivity;

/**
 * A reference to the app screen's render, as AppRepository's listener: it posts the screen's
 * refresh on its main handler, whichever thread tells it.
 */
public final class RenderReference implements Listener {
    public final Object receiver;
    public final String name;
    public final byte kind;

    /**
     * Only receiver, name and kind are kept; arity, owner, signature and flags are accepted and
     * not stored.
     */
    public RenderReference(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        this.receiver = receiver;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        AppDetailActivity activity = (AppDetailActivity) receiver;
        activity.mainHandler.post(activity.refreshTask);
    }
}

package unnamed;

import com.mitetro.net.ui.AppDetailActivity;

/** kind 1: rebuilds the app screen's rows. */
public final class RefreshTask implements Runnable {
    public final Object target;
    public final byte kind;

    public RefreshTask(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((AppDetailActivity) target).rebuildRows();
    }
}

/*
 * A Runnable whose target depends on kind: kind 1 rebuilds the app screen's rows, and any other
 * kind moves an AutoScrollListener's view one step and posts itself again for the next animation
 * frame until the scroll ends.
 */
package unnamed;

import android.view.animation.AnimationUtils;

import com.mitetro.net.ui.AppDetailActivity;

/**
 * kind 1: rebuilds the app screen's rows. kind 2: one step of an AutoScrollListener's scroll,
 * repeated each frame while it scrolls.
 */
public final class RefreshTask implements Runnable {
    public final Object target;
    public final byte kind;

    public RefreshTask(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ((AppDetailActivity) target).rebuildRows();
            return;
        }
        AutoScrollListener listener = (AutoScrollListener) target;
        if (!listener.scrolling) return;
        ScrollAnimator scroller = listener.scroller;
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (listener.active) {
            // A new start: the ramp up begins now.
            listener.active = false;
            scroller.startTime = now;
            scroller.stopTime = -1;
            scroller.deltaTime = now;
        }
        // stopTime -1 means no stop has been asked for; once it is set, scrolling ends after the
        // ramp-down time has passed beyond it.
        boolean rampedDown = scroller.stopTime >= 0 && now > scroller.stopTime + scroller.effectiveRampDown;
        if (rampedDown || !listener.canScrollMore()) {
            listener.scrolling = false;
            return;
        }
        // The distance is the ramp value times the velocity times the milliseconds since the last
        // step: 0.5 × 2 × 16 gives 16, and the cast truncates toward zero.
        int dy = (int) (scroller.valueAt(now) * scroller.targetVelocityY * (now - scroller.deltaTime));
        scroller.deltaTime = now;
        listener.scrollView.scrollListBy(dy);
        // The task posts itself again only while the scroll continues; once scrolling is cleared,
        // the next run returns early and the chain ends.
        listener.scrollView.postOnAnimation(this);
    }
}

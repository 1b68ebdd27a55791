package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

/**
 * Scrolls the list while a touch stays near its top or bottom edge; touch events are never
 * consumed.
 */
public final class AutoScrollListener implements View.OnTouchListener {
    public static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    // Created on first use and reused afterwards
    public RefreshTask flingRunnable;
    // True once scrolling was started during the current gesture
    public boolean touchDown;
    // While set, a stop request only clears the scrolling flag
    public boolean active;
    // Set on every ACTION_DOWN
    public boolean inEdge;
    // True while auto scrolling is running
    public boolean scrolling;
    // Touch events are only handled while this is set
    public boolean enabled;
    public final ScrollAnimator scroller;
    public final AccelerateInterpolator interpolator;
    public final float[] relativeEdges;
    public final float[] maximumEdges;
    public final float[] relativeVelocity;
    public final float[] minimumVelocity;
    public final float[] maximumVelocity;
    public final ListView scrollView;
    public final int tapTimeoutMs;
    public final ListView listView;

    public AutoScrollListener(ListView view) {
        ScrollAnimator animator = new ScrollAnimator();
        animator.startTime = Long.MIN_VALUE;
        animator.stopTime = -1L;
        animator.deltaTime = 0L;
        scroller = animator;
        interpolator = new AccelerateInterpolator();

        relativeEdges = new float[]{0, 0};
        maximumEdges = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        relativeVelocity = new float[]{0, 0};
        minimumVelocity = new float[]{0, 0};
        maximumVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};

        scrollView = view;

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.density;

        float maximumVelocityDip = 1575;
        // Converts dp per second to whole pixels per millisecond. At density 2, 1575 * 2 + 0.5
        // truncates to 3150, which gives 3.15.
        maximumVelocity[0] = (int) (maximumVelocityDip * density + 0.5f) / 1000.0f;
        maximumVelocity[1] = (int) (maximumVelocityDip * density + 0.5f) / 1000.0f;

        float minimumVelocityDip = 315;
        // At density 2 this is 630 px/s, or 0.63 px/ms.
        minimumVelocity[0] = (int) (minimumVelocityDip * density + 0.5f) / 1000.0f;
        minimumVelocity[1] = (int) (minimumVelocityDip * density + 0.5f) / 1000.0f;

        maximumEdges[0] = Float.MAX_VALUE;
        maximumEdges[1] = Float.MAX_VALUE;

        // The edge region is 20% of the view's size on each axis; with maximumEdges unbounded,
        // nothing caps it.
        relativeEdges[0] = 0.2f;
        relativeEdges[1] = 0.2f;

        relativeVelocity[0] = 1e-3f;
        relativeVelocity[1] = 1e-3f;

        tapTimeoutMs = TAP_TIMEOUT;

        scroller.rampUpDuration = 500;
        scroller.rampDownDuration = 500;

        listView = view;
    }

    /**
     * Upper is checked first, so it wins if the bounds cross.
     */
    public static float clamp(float n, float lower, float upper) {
        if (n > upper) {
            return upper;
        }
        if (n < lower) {
            return lower;
        }
        return n;
    }

    public final float computeTargetVelocity(
            int direction, float coordinate, float size, float otherSize) {
        // Index 0 is the x axis and 1 the y axis. A view 1000 px tall has 200 px edge regions.
        float edgeSize = clamp(size * relativeEdges[direction], 0, maximumEdges[direction]);
        float distance1 = computeEdgeValue(coordinate, edgeSize);
        float distance2 = computeEdgeValue(size - coordinate, edgeSize);
        // Positive near the far edge, negative near the near edge, zero in the middle.
        float distance = distance2 - distance1;
        float canonicalVelocity;
        if (distance < 0) {
            float interpolated =
                    -interpolator.getInterpolation(-distance);
            canonicalVelocity = clamp(interpolated, -1, 1);
        } else if (distance > 0) {
            float interpolated = interpolator.getInterpolation(distance);
            canonicalVelocity = clamp(interpolated, -1, 1);
        } else {
            canonicalVelocity = 0;
        }

        if (canonicalVelocity == 0) {
            return 0;
        }

        float relativeV = relativeVelocity[direction];
        float minV = minimumVelocity[direction];
        float maxV = maximumVelocity[direction];

        // With canonical velocity 0.5, relativeVelocity 0.001 and otherSize 1000 the speed is 0.5.
        // At density 2 it is raised to at least 0.63, and its sign is kept.
        float speed = canonicalVelocity * (relativeV * otherSize);

        if (canonicalVelocity > 0) {
            return clamp(speed, minV, maxV);
        } else {
            return -clamp(-speed, minV, maxV);
        }
    }

    /**
     * Returns how far the coordinate reaches into an edge region of the given size.
     *
     * @param coordinate Absolute coordinate value.
     * @param size  Size of the edge region.
     * @return 1.0 at the outer border falling to 0.0 at {@code size}; 0.0 for
     *     {@code coordinate >= size}; for negative coordinates 1.0 while
     *     scrolling, else 0.0.
     */
    public final float computeEdgeValue(float coordinate, float size) {
        if (size != 0 && coordinate < size) {
            if (coordinate >= 0) {
                return 1.0f - coordinate / size;
            }
            if (scrolling) {
                return 1.0f;
            }
        }
        return 0;
    }

    /** Stops scrolling, or records where the scroller's ramp down starts. */
    public final void doScrollStep() {
        // While scrolling has just been started, a stop only clears the flag instead of ramping
        // down.
        if (active) {
            scrolling = false;
            return;
        }
        long curTime = AnimationUtils.currentAnimationTimeMillis();
        // Elapsed time since the scroller started, limited to the ramp-down duration.
        int dt = (int) (curTime - scroller.startTime);

        // Constrain dt to the range 0..rampDownDuration
        int rampDown = scroller.rampDownDuration;
        if (dt > rampDown) {
            dt = rampDown;
        } else if (dt < 0) {
            dt = 0;
        }

        scroller.effectiveRampDown = dt;
        scroller.stopValue = scroller.valueAt(curTime);
        scroller.stopTime = curTime;
    }

    /**
     * Returns true if the list can still scroll in the vertical direction
     * of the target velocity.
     */
    public final boolean canScrollMore() {
        float dir = scroller.targetVelocityY;
        // A zero velocity gives 0/0 = NaN, which casts to 0 and means no scrolling.
        int sign = (int) (dir / Math.abs(dir));
        if (sign != 0) {
            ListView list = listView;
            int count = list.getCount();
            if (count != 0) {
                int childCount = list.getChildCount();
                int firstVisible = list.getFirstVisiblePosition();
                // Downward needs items below or a last child past the bottom edge. Upward needs
                // items above or a first child above the top.
                if (sign > 0
                        ? firstVisible + childCount < count
                        || list.getChildAt(childCount - 1).getBottom() > list.getHeight()
                        : sign < 0 && (firstVisible > 0 || list.getChildAt(0).getTop() < 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (!enabled) {
            return false;
        }

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lift or cancel stops the scroll; returning false leaves the event to the view.
            doScrollStep();
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            inEdge = true;
            touchDown = false;
        } else if (action != MotionEvent.ACTION_MOVE) {
            return false;
        }

        float x =
                computeTargetVelocity(
                        0,
                        motionEvent.getX(), view.getWidth(),
                        scrollView.getWidth());
        float y =
                computeTargetVelocity(
                        1,
                        motionEvent.getY(), view.getHeight(),
                        scrollView.getHeight());

        scroller.targetVelocityX = x;
        scroller.targetVelocityY = y;

        if (!scrolling && canScrollMore()) {
            RefreshTask runnable = flingRunnable;
            if (runnable == null) {
                runnable = new RefreshTask(this, (byte) 2);
                flingRunnable = runnable;
            }
            scrolling = true;
            active = true;
            // The first start within a gesture waits for the tap timeout
            if (!touchDown && tapTimeoutMs > 0) {
                scrollView.postOnAnimationDelayed(runnable, tapTimeoutMs);
            } else {
                runnable.run();
            }
            // Later starts in the same gesture run immediately instead of waiting for the tap
            // timeout.
            touchDown = true;
        }

        return false;
    }
}

// Stands in for core's AutoScrollHelper.ClampedScroller, the speed ramp that the shrunk AutoScrollListener drives.
package unnamed;

public final class ScrollAnimator {
    public long startTime;
    /** When the ramp down began, or -1 while scrolling goes on. */
    public long stopTime;
    /** When the last step was taken. */
    public long deltaTime;
    public int rampUpDuration;
    public int rampDownDuration;
    public int effectiveRampDown;
    public float stopValue;
    public float targetVelocityX;
    public float targetVelocityY;

    /** The share of the target velocity at time: 0 to 1 over the ramp up, then down to 0 after a stop. */
    public float valueAt(long time) {
        if (time < startTime) return 0;
        if (stopTime < 0 || time < stopTime) {
            // AutoScrollHelper's ramp up peaks at one half, not 1 as here.
            return rampUpDuration <= 0 ? 1 : Math.min(1f, (time - startTime) / (float) rampUpDuration);
        }
        float down = effectiveRampDown <= 0 ? 1 : Math.min(1f, (time - stopTime) / (float) effectiveRampDown);
        return stopValue * (1 - down);
    }
}

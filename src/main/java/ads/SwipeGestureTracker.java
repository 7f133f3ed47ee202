package ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

/**
 * Tracks a touch gesture and detects horizontal flings.
 */
public class SwipeGestureTracker {
    private final boolean horizontal;
    private final long downTime;
    public boolean flingDetected;

    public boolean flingEnabled;

    private float startRawX, lastRawX, lastRawY;
    private float totalDx, totalDy;
    private boolean scrollLocked;  // once locked it can never be unlocked

    public int extraState;

    /** for dp -> px */
    private static float displayDensity;

    private static int touchSlop;
    private static int flingThreshold;  // horizontally, before you move this many px it is not a fling
    private static int swipeThreshold;  // vertically this many px, lock the scrolling
    private static int edgeSizePx;

    public SwipeGestureTracker(MotionEvent e, boolean horizontal, boolean flingEnabled) {
        this.horizontal = horizontal;
        this.flingEnabled = flingEnabled;
        // Velocity is measured from this down time, so it covers the whole gesture, not just the
        // last move.
        downTime = e.getEventTime();

        FlipboardManager flipboardManager = FlipboardManager.requireInstance();
        Context context = flipboardManager.getContext();
        startRawX = e.getRawX();
        lastRawX = e.getRawX();
        lastRawY = e.getRawY();

        flipboardManager.setCurrentTouch(this);

        // Thresholds are static and set once, by the first tracker; zero means not yet set. With a
        // scaled slop of 16 px, a fling needs 80 px and the vertical lock 48 px.
        if (flingThreshold == 0) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
            flingThreshold = touchSlop * 5;
            swipeThreshold = touchSlop * 3;

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            displayDensity = displayMetrics.density;
            // The edge is 40 dp; at density 2 that is 80 px.
            edgeSizePx = (int) (displayDensity * 40);
        }
    }

    public boolean onMove(MotionEvent e) {
        // we have already decided not to handle this swipe
        if (scrollLocked) {
            return false;
        }

        float prevRawX = lastRawX;
        float prevRawY = lastRawY;
        lastRawX = e.getRawX();
        lastRawY = e.getRawY();
        totalDy += (lastRawY - prevRawY);

        // In RTL, leftward movement counts as positive totalDx, so the fling test follows the
        // layout direction.
        boolean rtl = ItemListUtils.isRtl();
        if (rtl) {
            totalDx += (prevRawX - lastRawX);
        } else {
            totalDx += (lastRawX - prevRawX);
        }

        if (horizontal) {
            // Multi-touch moves are ignored but do not lock, so a later single-pointer move can
            // still fling.
            if (e.getPointerCount() > 1) {
                return false;
            }

            // Vertical travel past swipeThreshold locks for the rest of the gesture; every later
            // onMove returns false.
            if (Math.abs(totalDy) >= swipeThreshold) {
                scrollLocked = true;
                return false;
            }

            long timed = e.getEventTime() - downTime;

            if (totalDx >= flingThreshold) {
                int dp = (int) (totalDx / displayDensity + 0.5);
                // Example: 100 over 100 ms gives 1,000 per second, above 850. If timed is 0, the
                // division is infinite and casts to Integer.MAX_VALUE.
                int velocityDpPerSec = (int) (Math.abs(dp / (float) timed) * 1000);
                if (flingEnabled && velocityDpPerSec >= 850) {
                    flingDetected = true;
                    return true;
                }
                // did not seem like a fling, so we treat as scroll
                // if it gets beyond a certain point, lock scrolling
                if (timed >= 500) {
                    scrollLocked = true;
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Uses swipeThreshold on both axes, with absolute totals, so either direction counts.
     */
    public boolean isBeyondSlop() {
        return Math.abs(totalDx) > swipeThreshold || Math.abs(totalDy) > swipeThreshold;
    }
}

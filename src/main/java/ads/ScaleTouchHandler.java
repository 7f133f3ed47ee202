/*
 * Shrinks a view to pressScale on touch-down and scales it back to full size on up or cancel,
 * using the view's property animator. The pressed and releasePending flags let a release that
 * arrives during the shrink wait for that animation to end, so the press stays visible for the
 * full duration. Callers feed each MotionEvent to onTouchEvent, and any action other than down, up
 * or cancel is ignored.
 */
package ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class ScaleTouchHandler {
    private final View view;
    private final float pressScale;
    private final long animationDuration;
    boolean pressed = false;
    boolean releasePending = false;

    public ScaleTouchHandler(View view, float pressScale, long animationDuration) {
        this.view = view;
        this.pressScale = pressScale;
        this.animationDuration = animationDuration;
    }

    private void pressDown() {
        pressed = true;
        view.animate().scaleX(pressScale).scaleY(pressScale).setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pressed = false;
                        if (releasePending) {
                            releasePending = false;
                            release();
                        }
                    }
                });
    }

    void release() {
        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(animationDuration);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // While the shrink is still running, the release is only recorded. The end
                // listener set in pressDown then runs release once.
                if (pressed) {
                    releasePending = true;
                } else {
                    release();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                pressDown();
                break;
        }
    }
}

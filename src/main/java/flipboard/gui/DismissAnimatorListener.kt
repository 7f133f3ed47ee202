/*
 * Ends a dismiss animation: clears the floater's shadow, hides it if it is off the top, then calls
 * onSettled.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import views.setActive

class DismissAnimatorListener(
    private val view: View,
    private val controller: FloaterController
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.elevation = 0f
        // E.g. height 200 and pinOffset 50: a translationY at or below -150 hides it.
        if (view.translationY <= -view.height + controller.pinOffset) {
            view.setActive(false)
            view.visibility = View.INVISIBLE
        }
        controller.onSettled()
    }
}

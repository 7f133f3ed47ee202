/*
 * Maps the two known haptic types onto a View's built-in haptic feedback constants, and any other
 * type does nothing.
 */
package app.haptics

import android.view.View

class ViewHapticFeedback(private val view: View) : HapticFeedback {

    override fun perform(hapticFeedbackType: HapticType) {
        with(HapticType) {
            // Branches are checked in order, so if primary and secondary were equal only the
            // long-press branch would fire.
            when {
                hapticFeedbackType == primary -> {
                    view.performHapticFeedback(
                        android.view.HapticFeedbackConstants.LONG_PRESS
                    )
                }

                hapticFeedbackType == secondary -> {
                    view.performHapticFeedback(
                        android.view.HapticFeedbackConstants.TEXT_HANDLE_MOVE
                    )
                }

                // Else ignore as this doesn't support the type of haptic
            }
        }
    }
}

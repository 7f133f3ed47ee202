/*
 * Two states that scaleDownOnPress alternates between to drive its press animation.
 */
package app.ui.util

enum class PressState {
    Pressed, Idle
}

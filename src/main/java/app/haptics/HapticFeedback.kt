package app.haptics

/**
 * Something that can give the user haptic feedback of a [HapticType] (a view: [ViewHapticFeedback]).
 */
interface HapticFeedback {
    fun perform(hapticFeedbackType: HapticType)
}

package app.haptics

/**
 * The app's two kinds of haptic feedback: [primary] a firm press (a long press), [secondary] a
 * light tick (a text handle moving).
 */
object HapticDefaults {
    val primary: HapticType = HapticType(0)
    val secondary: HapticType = HapticType(1)
}

package app.haptics

/**
 * An Int-backed type of haptic feedback.
 */
@JvmInline
value class HapticType(val value: Int) {

    companion object {
        /**
         * Both getters read HapticDefaults on each access rather than storing values here.
         */
        val primary: HapticType get() = HapticDefaults.primary

        val secondary: HapticType get() = HapticDefaults.secondary
    }
}

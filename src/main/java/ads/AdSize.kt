package ads

/** Banner sizes the app asks for, in dp. */
enum class AdSize(val width: Int, val height: Int) {
    /** The phone banner. */
    _320x50(320, 50)
}

// Stand-in for the ad-measurement (viewability verification) SDK's session under its build-time
// name: the SDK is not served here. A session only records its state; nothing is sent anywhere.
package measurement

/** One measurement session on an ad view, with the vendors' verification scripts it runs. */
class AdDelegate(val isVideo: Boolean, val vendorKeys: List<String>) {
    var started = false
        private set
    var impressions = 0
        internal set
    var paused = false
        private set
    var released = false
        private set

    internal fun start() {
        check(!released) { "session already released" }
        started = true
    }

    fun pause() {
        paused = true
    }

    fun release() {
        released = true
    }
}

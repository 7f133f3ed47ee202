// Stand-in for the ad-measurement SDK's ad-events handle under its build-time name: the SDK is not
// served here. It drives its session's recorded state.
package measurement

import media.AdOptions

/** The events of one measurement session: start it, then report the ad shown. */
class AdApi private constructor(val delegate: AdDelegate) {
    var options: AdOptions? = null
        private set

    /** Starts the session for a display ad. */
    fun initialize() {
        delegate.start()
    }

    /** Starts the session for a media ad, with its load options. */
    fun start(options: AdOptions) {
        this.options = options
        delegate.start()
    }

    /** Reports the ad's impression (the ad was shown). */
    fun show() {
        check(delegate.started) { "session not started" }
        delegate.impressions++
    }

    companion object {
        @JvmStatic
        fun create(delegate: AdDelegate): AdApi = AdApi(delegate)
    }
}

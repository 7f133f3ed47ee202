// Stand-in for the ad-measurement SDK's media-events handle under a build-time name (not served):
// it records the player events it is told.
package media

import measurement.AdDelegate

class StandaloneAd private constructor(val delegate: AdDelegate) {
    /** The player events reported, in order (e.g. "play", "progress", "complete"). */
    val events = mutableListOf<String>()
    var state: AdState = AdState.NORMAL
        private set

    fun play() { events += "play" }
    fun resume() { events += "resume" }
    fun mute() { events += "mute" }
    fun unmute() { events += "unmute" }
    fun skip() { events += "skip" }
    fun close() { events += "close" }
    fun setState(state: AdState) { this.state = state; events += "state:${state.name.lowercase()}" }
    fun updateProgress(duration: Float, volume: Float) { events += "progress" }
    fun impression() { events += "impression" }

    companion object {
        @JvmStatic
        fun create(delegate: AdDelegate): StandaloneAd = StandaloneAd(delegate)
    }
}

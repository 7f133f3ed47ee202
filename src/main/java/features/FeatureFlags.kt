package features

/**
 * The features the network layer asks about on each request (it reads them through the
 * [FeatureManager], so a change applies to the next request).
 */
class FeatureFlags(private val featureManager: FeatureManager) {

    /** The section feeds use the vertical feed layout ("ngl"). */
    val isNglEnabled: Boolean get() = featureManager.isEnabled(NGL)

    /** Requests ask the server to trace them (the jaeger-debug-id header). */
    val isRequestTracingEnabled: Boolean get() = featureManager.isEnabled(REQUEST_TRACING)

    fun isEnabled(feature: String): Boolean = featureManager.isEnabled(feature)

    companion object {
        const val NGL = "ngl"
        const val REQUEST_TRACING = "jaeger_debug"
    }
}

/*
 * Bridges an Amazon TAM bid request to a single-value emitter. On success it passes the response's
 * default display custom parameters, on failure it passes an empty map, and in both cases it then
 * completes the emitter. A failed bid therefore reaches the stream as empty targeting rather than
 * as an error.
 */
package ads

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdMetricsReporter
import pb.m_2

class AmazonBidCallback(private val emitter: m_2<Map<String, Any>>) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        AdMetricsReporter.logger.d {
            "Amazon TAM request failed, error: ${adError.message}"
        }
        emitter.e(emptyMap())
        emitter.onComplete()
    }

    override fun onSuccess(adResponse: DTBAdResponse) {
        val customParameters = adResponse.defaultDisplayAdsRequestCustomParams
        AdMetricsReporter.logger.d {
            "Amazon TAM request loaded, custom parameters: ${customParameters.entries.joinToString { "${it.key}=${it.value}" }}"
        }
        emitter.e(customParameters)
        emitter.onComplete()
    }
}

// Stand-in for Amazon's ad SDK: not served here (see AdError).
package com.amazon.device.ads;

import java.util.Collections;
import java.util.Map;

/** A winning bid: the targeting keys and values to add to the ad request. */
public class DTBAdResponse {
    private final Map<String, Object> customParams;

    public DTBAdResponse(Map<String, Object> customParams) {
        this.customParams = Collections.unmodifiableMap(customParams);
    }

    public Map<String, Object> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}

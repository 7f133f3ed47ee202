// Stand-in for Amazon's ad SDK (bids for ad slots): not served here. A request is answered at once
// with a bid made from what it asks for: the first size's slot and size, with the request's own
// targets; a request without a size gets no bid (onFailure).
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A bid request for one or more slot sizes. */
public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, Object> customTargets = new LinkedHashMap<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void loadAd(DTBAdCallback callback) {
        if (sizes.isEmpty()) {
            callback.onFailure(new AdError("No slot size to bid on"));
            return;
        }
        DTBAdSize size = sizes.get(0);
        Map<String, Object> params = new LinkedHashMap<>(customTargets);
        params.put("amzn_slot", size.getSlotUUID());
        params.put("amzn_size", size.getWidth() + "x" + size.getHeight());
        callback.onSuccess(new DTBAdResponse(params));
    }
}

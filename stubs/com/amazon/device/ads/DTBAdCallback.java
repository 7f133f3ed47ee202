// Stand-in for Amazon's ad SDK: not served here (see AdError).
package com.amazon.device.ads;

/** Told the outcome of a bid request. */
public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}

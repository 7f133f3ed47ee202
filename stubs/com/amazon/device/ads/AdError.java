// Stand-in for Amazon's ad SDK (transparent ad marketplace bids): not served here. A bid request
// ends with this error (no fill).
package com.amazon.device.ads;

/** Why a bid request failed. */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

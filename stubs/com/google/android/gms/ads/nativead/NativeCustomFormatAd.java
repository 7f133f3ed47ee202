// Stand-in for Google Mobile Ads' NativeCustomFormatAd: ads are not served here.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/** A native ad of a custom format defined by the publisher. */
public interface NativeCustomFormatAd {
    MediaContent getMediaContent();

    /** Releases the ad's resources; it is not shown again. */
    void destroy();

    /** Told when an ad of a requested custom format has loaded. */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }
}

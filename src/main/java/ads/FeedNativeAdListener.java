/*
 * Listener for Google Mobile Ads native ad loads in feeds. Its constructor stores the given ad
 * slot holder and load callback in public final fields.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;

import adload.AdLoadCallback;
import flipboard.service.AdMetricsReporter.AdSlotHolder;

public final class FeedNativeAdListener implements NativeAd.OnNativeAdLoadedListener {

    public final AdSlotHolder service;
    public final AdLoadCallback callback;

    public FeedNativeAdListener(AdSlotHolder service, AdLoadCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd receivedAd) {
    }
}

/*
 * Listener for Google Mobile Ads native custom-format ad loads in feeds. Its constructor stores
 * the given ad slot holder and load callback in public final fields.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import adload.AdLoadCallback;
import flipboard.service.AdMetricsReporter.AdSlotHolder;

public final class FeedCustomAdListener implements NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

    public final AdSlotHolder service;
    public final AdLoadCallback callback;

    public FeedCustomAdListener(AdSlotHolder service, AdLoadCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onCustomFormatAdLoaded(NativeCustomFormatAd receivedAd) {
    }
}

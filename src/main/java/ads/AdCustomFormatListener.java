/*
 * Listener for Google Mobile Ads native custom-format ad loads. Its constructor stores the given
 * Ad and load callback in public final fields.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import adload.AdLoadCallback;
import flipboard.model.Ad;

public final class AdCustomFormatListener implements NativeCustomFormatAd.OnCustomFormatAdLoadedListener{

    public final Ad ad;
    public final AdLoadCallback callback;

    public AdCustomFormatListener(Ad ad, AdLoadCallback callback) {
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public final void onCustomFormatAdLoaded(NativeCustomFormatAd receivedAd){
    }
}

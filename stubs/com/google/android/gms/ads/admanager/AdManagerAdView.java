// Stand-in for Google Mobile Ads' AdManagerAdView: ads are not served here, so a request of the view
// itself ends in onAdFailedToLoad (no fill) on the main thread; a banner that AdLoader answers with
// carries its size and response, and shows as a plain block of that size naming its ad unit.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/** A banner ad view. */
public final class AdManagerAdView extends FrameLayout {
    /** The SDK's code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;
    private AdSize adSize;
    private ResponseInfo responseInfo;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize[] getAdSizes() { return adSizes.clone(); }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes.clone(); }

    /** The size of the loaded banner; null before one loads. */
    public AdSize getAdSize() { return adSize; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Marks the view as holding a banner of [size] (AdLoader's answer): a plain block of that size naming its unit. */
    public void setLoaded(AdSize size, ResponseInfo info) {
        adSize = size;
        responseInfo = info;
        TextView banner = new TextView(getContext());
        banner.setText("Ad: " + adUnitId.substring(adUnitId.lastIndexOf('/') + 1));
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(0xFFFFE082);
        banner.setTextColor(0xFF212121);
        float density = getResources().getDisplayMetrics().density;
        addView(banner, new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
    }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad: ads are not served here"));
            }
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}

// Stand-in for Google Mobile Ads' NativeAdView: ads are not served here. The frame a native ad is
// shown in: the app lays out the ad's assets itself and names here which view shows which asset;
// setNativeAd binds the ad to the frame.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View headlineView;
    private View callToActionView;
    private View bodyView;
    private View advertiserView;
    private View iconView;
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public NativeAd getNativeAd() { return nativeAd; }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }

    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }

    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }

    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }

    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }

    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView view) { mediaView = view; }

    /** Unbinds the ad. */
    public void destroy() {
        nativeAd = null;
    }
}

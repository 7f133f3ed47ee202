// Stand-in for Google Mobile Ads' NativeAd: ads are not served here.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/** A native ad: assets the app lays out itself. */
public abstract class NativeAd {
    public abstract MediaContent getMediaContent();
    /** The advertiser's logo; null when the ad has none. */
    public abstract Image getIcon();
    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getAdvertiser();
    public abstract String getCallToAction();
    public abstract java.util.List<Image> getImages();
    public abstract com.google.android.gms.ads.ResponseInfo getResponseInfo();
    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract android.net.Uri getUri();
        public abstract android.graphics.drawable.Drawable getDrawable();
    }

    /** Releases the ad's resources; it is not shown again. */
    public abstract void destroy();

    /** Told when a requested native ad has loaded. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}

// Stand-in for Google Mobile Ads' NativeCustomFormatAd: ads are not served here.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/** A native ad of a custom format defined by the publisher. */
public interface NativeCustomFormatAd {
    MediaContent getMediaContent();

    /** Releases the ad's resources; it is not shown again. */
    void destroy();

    /** The id of the ad's custom format. */
    String getCustomFormatId();

    /** The names of the ad's assets (its texts and images). */
    java.util.List<String> getAvailableAssetNames();

    /** The text asset [assetName]; null when the ad has none by that name. */
    CharSequence getText(String assetName);

    /** The image asset [assetName]; null when the ad has none by that name. */
    NativeAd.Image getImage(String assetName);
    /** Records a click on the asset [assetName] of the ad. */
    void performClick(String assetName);

    /** The ad's open-measurement session for a display ad; null when it has none. */
    DisplayOpenMeasurement getDisplayOpenMeasurement();

    /** Open measurement of a custom-format display ad: the view it is shown in, then start. */
    interface DisplayOpenMeasurement {
        void setView(android.view.View view);

        boolean start();
    }

    /** Told when the user taps an asset that the app handles itself. */
    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    /** Told when an ad of a requested custom format has loaded. */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }
}

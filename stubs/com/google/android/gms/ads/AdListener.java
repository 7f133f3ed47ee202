// Stand-in for Google Mobile Ads' AdListener: ads are not served here.
package com.google.android.gms.ads;

/** Hears how a banner's ad request ends and when the user opens the ad. */
public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }

    public void onAdOpened() { }

    public void onAdImpression() { }
}

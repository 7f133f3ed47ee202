// Stand-in for Google Mobile Ads' MediaContent: ads are not served here.
package com.google.android.gms.ads;

/** The media (image or video) of a native ad. */
public interface MediaContent {
    /** Whether the ad's media is a video. */
    boolean hasVideoContent();
}

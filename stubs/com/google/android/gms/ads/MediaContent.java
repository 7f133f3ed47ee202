// Stand-in for Google Mobile Ads' MediaContent: ads are not served here.
package com.google.android.gms.ads;

/** The media (image or video) of a native ad. */
public interface MediaContent {
    /** Whether the ad's media is a video. */
    boolean hasVideoContent();

    /** The controls of the ad's video. */
    VideoController getVideoController();

    /** The media's width over its height (0 when unknown). */
    float getAspectRatio();
}

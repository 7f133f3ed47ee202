// Stand-in for Google Mobile Ads' MediaContent: ads are not served here.
package com.google.android.gms.ads;

/** The media (image or video) of a native ad. */
public interface MediaContent {
    /** Whether the ad's media is a video. */
    boolean hasVideoContent();
    /** The media's width over its height; 0 when not known. */
    float getAspectRatio();
    /** Controls the video, when the media is one. */
    VideoController getVideoController();
}

// Stand-in for the IMA SDK's AdEvent (Google's interactive media ads SDK is not served here): an
// event of a playing video ad, its type and its data. Nothing here plays ads; only the members the
// app calls.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {

    /** What happened to the ad. */
    AdEventType getType();

    /** Extra data of the event (may be null). */
    Map<String, String> getAdData();

    enum AdEventType {
        /** The ad started playing. */
        STARTED,
        /** The ad's playback progressed (sent repeatedly while it plays). */
        AD_PROGRESS
    }
}

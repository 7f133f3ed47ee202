// Part of the Google Mobile Ads stand-in (see AdLoader), not of the SDK: the publisher's own line
// items for custom formats, as set up on the ad network's side. A custom-format request can only be
// filled with a creative the publisher made for that format (its assets are the publisher's own
// names and values), so none is made up here: whoever plays the publisher (a test, a walk) adds one
// with add(), and a request that asks for its format id gets it. clear() removes them all.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherLineItems {

    /** A creative of custom format [formatId]: its text assets and its image assets (by URL). */
    static final class Creative {
        final String formatId;
        final Map<String, String> texts;
        final Map<String, String> imageUrls;

        Creative(String formatId, Map<String, String> texts, Map<String, String> imageUrls) {
            this.formatId = formatId;
            this.texts = Collections.unmodifiableMap(new LinkedHashMap<>(texts));
            this.imageUrls = Collections.unmodifiableMap(new LinkedHashMap<>(imageUrls));
        }
    }

    private static final List<Creative> creatives = new ArrayList<>();

    private PublisherLineItems() { }

    /** Sets up a creative of custom format [formatId] with its [texts] and [imageUrls] assets. */
    public static synchronized void add(String formatId, Map<String, String> texts, Map<String, String> imageUrls) {
        creatives.add(new Creative(formatId, texts, imageUrls));
    }

    /** Removes every creative set up. */
    public static synchronized void clear() {
        creatives.clear();
    }

    /** The first creative set up whose format is one of [formatIds]; null when none is. */
    static synchronized Creative find(Collection<String> formatIds) {
        for (Creative creative : creatives) {
            if (formatIds.contains(creative.formatId)) return creative;
        }
        return null;
    }
}

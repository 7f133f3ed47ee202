// Stand-in for Google Mobile Ads' AdManagerAdRequest: ads are not served here.
package com.google.android.gms.ads.admanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An ad request with its custom targeting. */
public final class AdManagerAdRequest {
    private final Map<String, String> customTargeting;
    private final String publisherProvidedId;
    private final String contentUrl;
    private final List<String> neighboringContentUrls;

    private AdManagerAdRequest(Builder builder) {
        this.customTargeting = Collections.unmodifiableMap(new HashMap<>(builder.customTargeting));
        this.publisherProvidedId = builder.publisherProvidedId;
        this.contentUrl = builder.contentUrl;
        this.neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
    }

    /** Each key's value; a key given several values has them joined with commas. */
    public Map<String, String> getCustomTargeting() { return customTargeting; }

    public String getPublisherProvidedId() { return publisherProvidedId; }

    public String getContentUrl() { return contentUrl; }

    public List<String> getNeighboringContentUrls() { return neighboringContentUrls; }

    public static final class Builder {
        private final Map<String, String> customTargeting = new HashMap<>();
        private String publisherProvidedId;
        private String contentUrl;
        private final List<String> neighboringContentUrls = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, String.join(",", values));
            return this;
        }

        public Builder setPublisherProvidedId(String id) {
            publisherProvidedId = id;
            return this;
        }

        /**
         * The SDK's setContentUrl throws on a null or empty URL; this stub stores any value, null
         * included, unchecked.
         */
        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls.clear();
            neighboringContentUrls.addAll(urls);
            return this;
        }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}

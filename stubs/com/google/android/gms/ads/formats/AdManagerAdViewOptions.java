// Stand-in for Google Mobile Ads' AdManagerAdViewOptions: options of a banner request (see AdLoader).
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private AdManagerAdViewOptions() { }

    public static final class Builder {
        public AdManagerAdViewOptions build() { return new AdManagerAdViewOptions(); }
    }
}

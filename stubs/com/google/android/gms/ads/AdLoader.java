// Stand-in for Google Mobile Ads' AdLoader: the SDK is not served here. A request is answered on the
// main thread from what it asks for: a custom-format ad when one of the custom formats it asks for
// has a creative set up by the publisher (PublisherLineItems: custom formats have publisher-defined
// assets, which are not made up here), else a native ad when the native format was asked for, else a
// banner of the first size asked for, else no fill; a request without an ad unit fails as invalid. An
// ad unit named for one format (its last part "banner" or "native") serves only that format, as a
// unit set up for it would: no fill when the request does not ask for it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loads one ad of the formats registered on its builder. */
public final class AdLoader {
    private final Builder builder;
    private boolean loading;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public boolean isLoading() { return loading; }

    public void loadAd(AdManagerAdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            answer(request);
        });
    }

    private void answer(AdManagerAdRequest request) {
        AdListener listener = builder.adListener;
        if (builder.adUnitId == null || builder.adUnitId.isEmpty()) {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad unit"));
            return;
        }
        ResponseInfo info = new ResponseInfo(getClass().getName());
        String unitFormat = builder.adUnitId.substring(builder.adUnitId.lastIndexOf('/') + 1);
        boolean nativeServed = !unitFormat.equals("banner");
        boolean bannerServed = !unitFormat.equals("native");
        PublisherLineItems.Creative creative = nativeServed && bannerServed
                ? PublisherLineItems.find(builder.customFormats.keySet()) : null;
        if (creative != null) {
            builder.customFormats.get(creative.formatId).onCustomFormatAdLoaded(
                    new PlainCustomFormatAd(creative, builder.customClickListeners.get(creative.formatId)));
        } else if (nativeServed && builder.nativeListener != null) {
            builder.nativeListener.onNativeAdLoaded(new PlainNativeAd(builder.adUnitId, request, info));
        } else if (bannerServed && builder.bannerListener != null && builder.bannerSizes.length > 0) {
            AdManagerAdView view = new AdManagerAdView(builder.context);
            view.setAdUnitId(builder.adUnitId);
            view.setAdSizes(builder.bannerSizes[0]);
            view.setLoaded(builder.bannerSizes[0], info);
            builder.bannerListener.onAdManagerAdViewLoaded(view);
        } else {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
            return;
        }
        if (listener != null) {
            listener.onAdLoaded();
            listener.onAdImpression();
        }
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customFormats = new LinkedHashMap<>();
        private final Map<String, NativeCustomFormatAd.OnCustomClickListener> customClickListeners = new LinkedHashMap<>();
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormats.put(formatId, listener);
            if (clickListener != null) customClickListeners.put(formatId, clickListener);
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            bannerListener = listener;
            bannerSizes = sizes.clone();
            return this;
        }

        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) { return this; }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }

    /** A native ad made from the request: its ad unit and the page it is shown beside. */
    private static final class PlainNativeAd extends NativeAd {
        private final String headline;
        private final String body;
        private final String advertiser;
        private final ResponseInfo responseInfo;
        private final List<Image> images = new ArrayList<>();

        PlainNativeAd(String adUnitId, AdManagerAdRequest request, ResponseInfo responseInfo) {
            String unit = adUnitId.substring(adUnitId.lastIndexOf('/') + 1);
            this.headline = "Ad: " + unit;
            this.body = request.getContentUrl() != null ? request.getContentUrl() : String.join(" ", request.getNeighboringContentUrls());
            this.advertiser = unit;
            this.responseInfo = responseInfo;
            images.add(new PlainImage(Uri.parse("https://ads.invalid/" + unit + ".png")));
        }

        @Override public MediaContent getMediaContent() { return null; }
        @Override public Image getIcon() { return null; }
        @Override public String getHeadline() { return headline; }
        @Override public String getBody() { return body; }
        @Override public String getAdvertiser() { return advertiser; }
        @Override public String getCallToAction() { return "Open"; }
        @Override public List<Image> getImages() { return Collections.unmodifiableList(images); }
        @Override public ResponseInfo getResponseInfo() { return responseInfo; }
        @Override public void destroy() { images.clear(); }
    }

    /**
     * A custom-format ad made from the publisher's creative: its assets as set up. A click on an
     * asset goes to the app's click listener for the format, as the SDK hands it on when the app
     * gave one.
     */
    private static final class PlainCustomFormatAd implements NativeCustomFormatAd {
        private final PublisherLineItems.Creative creative;
        private final NativeCustomFormatAd.OnCustomClickListener clickListener;
        private final Map<String, NativeAd.Image> images = new LinkedHashMap<>();

        PlainCustomFormatAd(PublisherLineItems.Creative creative, NativeCustomFormatAd.OnCustomClickListener clickListener) {
            this.creative = creative;
            this.clickListener = clickListener;
            for (Map.Entry<String, String> image : creative.imageUrls.entrySet()) {
                images.put(image.getKey(), new PlainImage(Uri.parse(image.getValue())));
            }
        }

        @Override public MediaContent getMediaContent() { return null; }
        @Override public void destroy() { images.clear(); }
        @Override public String getCustomFormatId() { return creative.formatId; }

        @Override public List<String> getAvailableAssetNames() {
            List<String> names = new ArrayList<>(creative.texts.keySet());
            names.addAll(creative.imageUrls.keySet());
            return names;
        }

        @Override public CharSequence getText(String assetName) { return creative.texts.get(assetName); }
        @Override public NativeAd.Image getImage(String assetName) { return images.get(assetName); }

        @Override public void performClick(String assetName) {
            if (clickListener != null) clickListener.onCustomClick(this, assetName);
        }

        @Override public DisplayOpenMeasurement getDisplayOpenMeasurement() { return null; }
    }

    /** One solid colour, the ad's picture. */
    private static final class PlainImage extends NativeAd.Image {
        private final Uri uri;
        private final Drawable drawable = new ColorDrawable(0xFF3F51B5);

        PlainImage(Uri uri) { this.uri = uri; }

        @Override public Uri getUri() { return uri; }
        @Override public Drawable getDrawable() { return drawable; }
    }
}

/*
 * Web view that routes links by URL scheme and loads pages with app headers: schemes outside the
 * allowed list go to an outside app when one can handle them, and the rest load in place with app,
 * language and referer headers. Setup enables settings, extends the user agent and copies the
 * signed-in user's account cookies into the shared cookie store. Loads requested from a background
 * thread are reposted to the UI thread, and null pointer failures during loads or touches are
 * logged instead of thrown. The page pauses when its window is gone and resumes when it is
 * visible.
 */
package flipboard.gui;

import web.BaseWebView;

import ui.ViewUtils;

import okhttp3.HttpUrl;

import util.DeviceInfo;
import utils.MathUtils;
import utils.StringFormat;

import sources.ReferrerSource;

import referer.RefererUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.collection.ArrayMap;

import ads.CrashReporter;
import ads.ItemListUtils;

import flipboard.activities.BaseActivity;
import flipboard.core.R;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.AppSettings;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;
import flipboard.util.Logger;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebView that handles certain URLs and schemes.
 */
public class FLWebView extends BaseWebView {
    private static final Logger LOG = Logger.create("FLWebView");
    /**
     * Schemes that loadUrl keeps in this view; any other scheme is first offered to an outside
     * app.
     */
    public static final List<String> ALLOWED_SCHEMES = MathUtils.listOf(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
    public static final List<String> EXTERNAL_SCHEMES = MathUtils.listOf(new String[]{"market", "android-app"});

    /**
     * Assigned in the constructor before init runs, since init reads the current user from it.
     */
    private final FlipboardManager service;
    private FLWebViewClient flWebViewClient;
    /**
     * When set, it supplies the Referer header in place of one derived from the URL.
     */
    public ReferrerSource referrerSource;
    public OverScrollListener overScrollListener;

    private float lastTouchY;
    private float lastScrollY;

    private void init() {
        setWebChromeClient(new PublisherBinder());
        WebSettings settings = getSettings();
        // JavaScript stays at the WebView default unless the app setting turns it on.
        if (AppSettings.current().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }

        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(ItemListUtils.buildUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);
        LOG.info("init webview with user-agent: %s", settings.getUserAgentString());
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Each account's cookies are written as name=value under the cookie's own domain, so
            // requests to that domain carry them.
            cookieManager.setAcceptThirdPartyCookies(this, true);

            for (Account account : service.getCurrentUser().accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        String cookieString = StringFormat.format("%s=%s", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.main.logException(ex);
            CrashReporter.logNonFatal(ex, "Error with init");
            ViewUtils.showToast(getContext(), R.string.please_try_again_later);
            ((BaseActivity)getContext()).finish();
            return;
        }
        setDownloadListener(new DownloadListener() {
            // Downloads are not handled in the view; the URL is handed to a VIEW intent.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Off the UI thread the call is posted through the public loadDataWithBaseURL, which reenters
     * here on the UI thread and so reaches the super call.
     */
    private void loadDataSafely(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, boolean forceLoad) {
        if (!service.isMainThread()) {
            service.runOnUi(new Runnable() {
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
        } else {
            try {
                super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            } catch (NullPointerException npe) {
                Logger.main.logException(npe);
                CrashReporter.logNonFatal(npe, "Error with loadDataWithBaseURL");
                ViewUtils.showToast(getContext(), R.string.please_try_again_later);
            }
        }
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.service = FlipboardManager.requireInstance();
        init();
    }

    public FLWebViewClient getFlWebViewClient() {
        return flWebViewClient;
    }

    @Override
    public void loadDataWithBaseURL(String s, String s1, String s2, String s3, String s4) {
        // Every data load goes through loadDataSafely so that it runs on the UI thread.
        this.loadDataSafely(s, s1, s2, s3, s4, false);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        // A scheme outside the allowed list opens in another app only if one can handle it;
        // otherwise the URL falls through and loads here. A mailto link stays in the view, while
        // an unlisted scheme with a handler leaves it.
        if (!ALLOWED_SCHEMES.contains(uri.getScheme())) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            if (DeviceInfo.canHandleIntent(this.getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // Off the UI thread the whole call is reposted, so the scheme check repeats on the UI
        // thread.
        if (!this.service.isMainThread()) {
            this.service.runOnUi(new Runnable() {
                public void run() {
                    FLWebView.this.loadUrl(url);
                }
            });
        } else {
            Map<String, String> headers = new ArrayMap<>();
            // The value joins device description, model and OS version with hyphens.
            headers.put("X-Flipboard-App", StringFormat.format("%s-%s-%s", new Object[]{FlipboardManager.requireInstance().getDeviceDescription(), FlipboardManager.requireInstance().getDeviceModelString(), FlipboardManager.requireInstance().getOsVersion()}));
            // Locale.toLanguageTag gives a hyphenated tag like "en-US", not the Java form such as
            // "en_US".
            headers.put("Accept-Language", Locale.getDefault().toLanguageTag());
            HttpUrl src = HttpUrl.parse(url);
            // Autoplay is allowed only when the URL parses as an HTTP or HTTPS URL whose host is
            // in the configured autoplay list; HttpUrl.parse returns null for other schemes, such
            // as javascript, so those require a user gesture.
            this.getSettings().setMediaPlaybackRequiresUserGesture(src == null || !AppSettings.current().getDomainsToAllowAutoPlayInWebView().contains(src.host()));

            try {
                // Built inside the try so a null pointer from the referer lookup or from the load
                // is caught alike.
                headers.put("Referer", this.referrerSource != null ? RefererUtil.fromSource(this.referrerSource) : RefererUtil.fromUrl(url));
                super.loadUrl(url, headers);
            } catch (NullPointerException npe) {
                LOG.logException(npe);
                CrashReporter.logNonFatal(npe, "Error with loadUrl");
                ViewUtils.showToast(getContext(), R.string.please_try_again_later);
            }

            // Focus is requested even when the load failed.
            requestFocus();
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrollListener != null) {
            overScrollListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only events with action index zero update the tracking; the touch and scroll positions
        // are taken on the press and reset to zero on release.
        if (event.getActionIndex() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = event.getRawY();
                    lastScrollY = getScrollY();
                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchY = 0.0F;
                    lastScrollY = 0.0F;
            }
        }

        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException npe) {
            Logger.main.logException(npe);
            // A null pointer from the underlying view is logged and the event reported as
            // consumed.
            return true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // GONE pauses and VISIBLE resumes; INVISIBLE leaves the page in its current state.
        if (visibility == View.GONE) {
            onPause();
            LOG.info("visibility GONE, pausing FLWebView");
        } else if (visibility == View.VISIBLE) {
            onResume();
            LOG.info("visibility VISIBILE, resuming FLWebView");
        }
    }

    public void setFlWebViewClient(FLWebViewClient webViewClient) {
        // Set through here rather than setWebViewClient so getFlWebViewClient returns the same
        // client.
        super.setWebViewClient(webViewClient);
        this.flWebViewClient = webViewClient;
    }

    public void setTouchListener(TouchListener touchListener) {
    }

    @Override
    public void stopLoading() {
        // Leaves a breadcrumb before stopping so later crash reports show the stop.
        ItemListUtils.leaveBreadcrumb("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface TouchListener {
    }

    /**
     * Receives the same values as onOverScrolled, after the default handling.
     */
    public interface OverScrollListener {
        void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}

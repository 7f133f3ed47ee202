package http;

import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;

import flipboard.util.Logger;

/**
 * The application's HTTP hook: installs a response cache for the platform's URL connections (web
 * content and libraries that fetch through HttpURLConnection) in the app's cache directory.
 */
public final class ApplicationHookFactory {
    private static final long HTTP_CACHE_SIZE = 10L * 1024 * 1024;

    private ApplicationHookFactory() {
    }

    public static ApplicationHook provideApplicationHook() {
        return application -> {
            if (HttpResponseCache.getInstalled() != null) {
                return;
            }
            try {
                HttpResponseCache.install(new File(application.getCacheDir(), "http"), HTTP_CACHE_SIZE);
            } catch (IOException e) {
                Logger.getDefault().warn("HTTP response cache not installed: " + e);
            }
        };
    }
}

package testing

import android.webkit.WebView
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The device's web view, finishing its loads (Robolectric's never does): each page or HTML it is given
 * to load ends as a browser's does, its client told, on the main thread, that the page started and
 * finished. A shadow for the start command's device and the tests that wait for a creative to load.
 */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }
}

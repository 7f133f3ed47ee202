package web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Base of the app's web views (flipboard.gui.FLWebView), inflated from layouts.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * A fragment whose entire view is a WebView showing the licenses HTML page bundled in the app's
 * assets.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment: LifecycleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The WebView is built in code with no layout file and loads the local asset directly.
        val webview = WebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loadUrl("file:///android_asset/licenses.html")
        }

        return webview
    }
}

/*
 * Shows one URL in a web view inside a fragment; newInstance puts the URL and a nav-from value
 * into the fragment's arguments. On attach, the URL is matched against the configured terms,
 * privacy and account-help addresses to pick an analytics type. An enter event is logged then and
 * an exit event on detach. For account help, a help button is also added to the host toolbar once
 * the activity reaches its created state. Link taps pass through handleUri, and a chrome client
 * animates the progress bar.
 */
package flipboard.activities

import ads.HelpshiftManager
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import util.DeviceInfo
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.PublisherBinder
import flipboard.service.AppSettings
import flipboard.toolbox.usage.UsageEvent

class WebPageFragment : LifecycleFragment() {
    private var analyticsType: String? = null

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            val instance = WebPageFragment()
            val arguments = Bundle()
            arguments.putString("extra_url", url)
            arguments.putString("flipboard_nav_from", navFrom)
            instance.setArguments(arguments)
            return instance
        }
    }

    /**
     * Returns true when the link was sent outside the web view, which stops the web view from
     * loading it. Schemes in FLWebView.EXTERNAL_SCHEMES open in an external app, mailto opens a
     * send intent with the URI as its data, and any other scheme returns false.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        val handled = when (uri.scheme) {
            in FLWebView.EXTERNAL_SCHEMES -> {
                DeviceInfo.openInExternalApp(context, uri)
                true
            }
            "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    type = "text/html"
                    data = uri
                }
                context.startActivity(intent)
                true
            }
            else -> false
        }
        return handled
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val url = requireArguments().getString("extra_url").orEmpty()
        // Terms and privacy need exact matches, but account help is a prefix match, so the help
        // URL plus any extra path or query still counts as forget_username_pwd.
        val type = when {
            url == AppSettings.getConfig().termsOfUseURLString -> "tos"
            url == AppSettings.getConfig().privacyPolicyURLString -> "privacy_policy"
            url.startsWith(AppSettings.getConfig().accountHelpURLString) -> {
                "forget_username_pwd"
            }
            else -> null
        }
        // Kept in a field so that onDetach logs its exit event with the same type.
        this.analyticsType = type
        if (type != null) {
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.firstlaunch
            )
                .set(UsageEvent.CommonEventData.type, analyticsType)
                .submit()
        }
        if (analyticsType == "forget_username_pwd") {
            // The toolbar is only changed once the host activity reaches its created state. A
            // lifecycle observer added later still receives onCreate, so the button is added in
            // either case.
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    getHostActivity()?.toolbar?.let { parent ->
                        val inflater = LayoutInflater.from(context)
                        val helpButton = inflater.inflate(
                            R.layout.toolbar_text_button,
                            parent,
                            false
                        ) as TextView
                        helpButton.setText(R.string.help_button)
                        helpButton.setOnClickListener {
                            activity?.let { hostActivity -> HelpshiftManager.showHelpshiftChat(hostActivity, "detail") }
                        }
                        parent.addView(helpButton)
                    }
                    // The observer removes itself, so the button is added once even if there was
                    // no host or toolbar.
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar =
            root.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = root.findViewById<FLWebView>(R.id.generic_webview_webview)
        webView.setWebChromeClient(ProgressChromeClient(progressBar))
        webView.setWebViewClient(object : WebViewClient() {
            // Both overrides send links through handleUri: the request form on API 24 and above,
            // the string form on older versions. When handleUri returns false, each falls back to
            // the default behavior.
            @TargetApi(24)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val context = view.context
                val uri = request.url
                return if (handleUri(context, uri)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val context = view.context
                return if (handleUri(context, uri)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Resets the bar after a load error so that it doesn't stay partly filled.
                progressBar.progress = 0
            }
        })
        val arguments = arguments
        // Unlike onAttach, which uses an empty string, a missing URL here throws instead of
        // loading.
        val url = arguments?.getString("extra_url")
            ?: throw IllegalArgumentException("Required value was null.")
        webView.loadUrl(url)
        return root
    }

    override fun onDetach() {
        // Only pages that got a type, and therefore an enter event in onAttach, log an exit event.
        if (analyticsType != null) {
            UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch
            )
                .set(UsageEvent.CommonEventData.type, analyticsType)
                .submit()
        }
        super.onDetach()
    }

    /**
     * Each progress update animates the bar from its current value to the new one over 100 ms. The
     * shared listener sets the bar back to 0 when an animation ends at 100, so after 40 and then
     * 100 the bar fills and then empties.
     */
    private inner class ProgressChromeClient(val bar: ProgressBar) : PublisherBinder() {
        private val animationListener = ProgressAnimatorListener(bar)

        private inner class ProgressAnimatorListener(val bar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (bar.progress == 100) {
                    bar.progress = 0
                }
            }
        }

        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            val animator = ObjectAnimator.ofInt(bar, "progress", progress)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(animationListener)
            animator.start()
        }

        override fun onCloseWindow(window: WebView) {
            // When the page closes its window, the host activity finishes.
            activity?.finish()
        }
    }
}

package flipboard.activities

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.DeviceInfo
import toolbox.StringCodec
import utils.StringFormat
import rx.EmptyConsumer
import ads.HelpshiftManager
import ads.SignInManager
import app.signin.GoogleSignInHandler
import app.signin.SignInResultListener
import ui.ViewUtils

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout

import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.IconButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.section.SectionLinkNavigator
import flipboard.io.CookieSource
import flipboard.json.JsonParser
import flipboard.model.ConfigService
import flipboard.model.UserInfo
import flipboard.service.AlertDialogs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

import java.io.IOException
import java.util.regex.Pattern

class ServiceLoginActivity : FlipboardActivity() {
    /**
     * Read from the "service" extra; it selects the config and the login URL, and finishLogin
     * returns early while it is null.
     */
    private var serviceName: String? = null
    /**
     * Used only when building the plain login URL; the subscribe URL does not take it.
     */
    private var serviceHost: String? = null
    /**
     * When true, the web path loads the subscribe URL instead of the login URL.
     */
    private var subscribe = false
    /**
     * Appended as a query parameter to the web login URL, and cut out of URLs before they are
     * logged or tracked on page start and finish.
     */
    private var token: String? = null
    /**
     * When set, finishLogin opens this section instead of the section that loginUser hands back.
     */
    private var entrySectionId: String? = null
    /**
     * Sent as nav_from on the login usage event.
     */
    private var usageOpenedFrom: String? = null

    /**
     * Null until onCreate finds the service; applyTabletDialogSize does nothing while it is null.
     */
    private var config: ConfigService? = null
    /**
     * Assigned only by loadLoginPage, so back presses step through web history only on the web
     * path.
     */
    private var webView: FLWebView? = null
    /**
     * Uptime in milliseconds of the last back press that passed the 400 ms check in onBackPressed.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Created only for YouTube with Play services available; onActivityResult forwards every
     * result to it.
     */
    private var youTubeSignIn: GoogleSignInHandler? = null

    //region Native login state
    private val reasonRequired: String by bindString(R.string.fl_account_reason_required)

    /**
     * Login button text color while both fields have non-blank text.
     */
    private val enabledColor: Int by bindColor(R.color.white)

    /**
     * Login button text color while either field is blank.
     */
    private val disabledColor: Int by bindColor(R.color.white_30)
    //endregion

    private fun finishLogin(userInfo: UserInfo) {
        // Without a service name nothing is recorded, no result is set, and the activity stays
        // open.
        val serviceName = this.serviceName ?: return
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
        usageEvent.set(UsageEvent.CommonEventData.target_id, serviceName)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, usageOpenedFrom)
        usageEvent.submit()

        // The result is set before the asynchronous login, so the caller receives RESULT_OK even
        // if the activity closes before the callback runs.
        setResult(RESULT_OK)
        val flipboardManager = FlipboardManager.instance
        flipboardManager.refreshServiceSections(serviceName)
        // The callback is posted to the main thread, and isActive keeps a closed activity from
        // opening sections or finishing again.
        flipboardManager.loginUser(serviceName, userInfo, "social_login") { _: FlipboardManager, section: Section?, _: Any? ->
            FlipboardManager.instance.runOnMainThread {
                if (isActive()) {
                    // open the entry section if one was given, else the service root section
                    val entrySectionId = this.entrySectionId
                    if (entrySectionId != null) {
                        SectionLinkNavigator.forRemoteId(entrySectionId).open(this, "social_login")
                    } else if (section != null) {
                        SectionLinkNavigator.forSection(section).open(this, "social_login")
                    }
                    // Finishes whether or not a section was opened; with no entry id and a null
                    // section the activity just closes.
                    this@ServiceLoginActivity.finish()
                }
            }
        }
    }

    companion object {
        private val log = Logger.create("servicelogin")

        /**
         * Whole-string match of four groups of four lowercase letters or digits joined by hyphens,
         * e.g. "ab12-cd34-ef56-gh78"; uppercase letters or extra characters fail.
         */
        private val appPasswordPattern = Pattern.compile("[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}")
    }

    //region Native login
    private fun setupNativeLogin(config: ConfigService) {
        setContentView(R.layout.service_login_native)

        val toolbar: FLToolbar = findViewById(R.id.service_login_native_toolbar)
        // The "bluesky" id gets a fixed title; every other service shows config.name.
        toolbar.setTitle(if (config.id == "bluesky") "Bluesky (beta)" else config.name)

        val buttonView = LayoutInflater.from(this).inflate(R.layout.toolbar_text_button, toolbar, false)
        val helpButton = buttonView as TextView
        helpButton.setText(R.string.help_button)
        helpButton.isAllCaps = true
        // Help opens the FAQ screen; the button is added to the toolbar before setupToolbar runs.
        helpButton.setOnClickListener { view -> HelpshiftManager.showFaqs(this) }
        toolbar.addView(buttonView)

        setupToolbar(toolbar)

        val usernameOrEmailInputLayout: TextInputLayout = findViewById(R.id.service_login_native_username_or_email_input_layout)
        val usernameOrEmailEditView: EditText = findViewById(R.id.service_login_native_username_or_email)
        val passwordInputLayout: TextInputLayout = findViewById(R.id.service_login_native_password_input_layout)
        val passwordEditView: EditText = findViewById(R.id.service_login_native_password)
        val loginButton: IconButton = findViewById(R.id.service_login_native_login_button)

        // Each watcher shows the required-field error when its own field is blank, then both
        // watchers re-check the shared button state.
        usernameOrEmailEditView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                usernameOrEmailInputLayout.error = if (editable == null || editable.isBlank()) reasonRequired else null
                updateLoginButton(usernameOrEmailEditView, passwordEditView, loginButton)
            }
        })

        passwordEditView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                passwordInputLayout.error = if (editable == null || editable.isBlank()) reasonRequired else null
                updateLoginButton(usernameOrEmailEditView, passwordEditView, loginButton)
            }
        })

        loginButton.setOnClickListener { view ->
            val password = passwordEditView.text.toString()

            // Bluesky expects an app password; ask before sending anything else
            if (config.id == "bluesky" && !appPasswordPattern.matcher(password).matches()) {
                // A password that does not match only asks for confirmation; accepting sends the
                // same password unchanged, and cancel sends nothing.
                MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.bluesky_app_password_check_title)
                        .setMessage(R.string.bluesky_app_password_check_message)
                        .setPositiveButton(R.string.bluesky_app_password_check_accept) { dialog, _ -> onPasswordConfirmed(config, usernameOrEmailEditView, password, dialog) }
                        .setNegativeButton(R.string.cancel_button, null)
                        .show()
            } else {
                // The username is trimmed, but the password is sent exactly as typed.
                performLogin(config, usernameOrEmailEditView.text.toString().trim(), password)
            }
        }

        // Sets the button state before any text change has fired.
        updateLoginButton(usernameOrEmailEditView, passwordEditView, loginButton)
    }

    private fun onPasswordConfirmed(config: ConfigService, usernameOrEmailEditView: EditText, password: String, dialog: DialogInterface) {
        // Reads the username field when the dialog is accepted; the dialog itself is not used
        // here.
        performLogin(config, usernameOrEmailEditView.text.toString().trim(), password)
    }

    private fun updateLoginButton(usernameOrEmailEditView: EditText, passwordEditView: EditText, loginButton: IconButton) {
        // isBlank treats whitespace-only text as empty, so "   " in either field keeps the button
        // disabled.
        val isEnabled = !usernameOrEmailEditView.text.isBlank() && !passwordEditView.text.isBlank()
        loginButton.isEnabled = isEnabled
        loginButton.setTextColor(if (isEnabled) enabledColor else disabledColor)
    }

    private fun performLogin(config: ConfigService, usernameOrEmail: String, password: String) {
        ViewUtils.hideKeyboard(this)
        AlertDialogs.showAuthenticating(this)

        val userNameKey = config.authenticationUserNameKey
        // The username goes under the config's key, or "username" when none is set; the password
        // is passed separately.
        val parameters = mapOf((userNameKey ?: "username") to usernameOrEmail)

        val authenticationEndPoint = config.authenticationEndPoint
        // A configured authentication endpoint takes precedence; otherwise xAuth is used, keyed by
        // the config id.
        val observable = if (authenticationEndPoint != null) {
            FlipboardManager.instance.userService.service.loginWithAuthEndpoint(authenticationEndPoint, parameters, password)
        } else {
            FlipboardManager.instance.userService.service.loginWithXAuth(parameters, password, config.id)
        }
        observable
            .w0(Lb.a_2.b())
            .h0(ob.c_2.e())
            .E { result: UserInfo ->
                AlertDialogs.dismiss(this, "authenticating")
                // The authenticating dialog is dismissed on every outcome; a response with success
                // false counts as a failure, even though no error was raised.
                if (!result.success) {
                    ViewUtils.showToast(this, R.string.native_sign_in_progress_login_failed)
                    return@E
                }
                ViewUtils.showToast(this, R.string.native_sign_in_progress_login_succeeded)

                // finishLogin takes over from here: it sets the result, opens a section and
                // finishes the activity.
                finishLogin(result.get())
                log.info("native login, service: %s", serviceName)
            }
            .C { _: Throwable ->
                AlertDialogs.dismiss(this, "authenticating")
                // Any error shows the same toast as an unsuccessful response and leaves the form
                // open for another try.
                ViewUtils.showToast(this, R.string.native_sign_in_progress_login_failed)
            }.b(EmptyConsumer())
    }
    //endregion

    private fun applyTabletDialogSize() {
        val config = this.config ?: return
        val width = config.loginPageTabletPortraitWidth
        val height = config.loginPageTabletPortraitHeight
        // The portrait values act as the switch: when both are zero or negative, no sizing happens
        // in either orientation.
        if (width <= 0 && height <= 0) {
            return
        }

        val orientation = resources.configuration.orientation
        // Landscape reads its own pair of config values, which is why onConfigurationChanged runs
        // this again.
        val targetWidth = if (orientation == Configuration.ORIENTATION_PORTRAIT) width else config.loginPageTabletLandscapeWidth
        val targetHeight = if (orientation == Configuration.ORIENTATION_PORTRAIT) height else config.loginPageTabletLandscapeHeight

        val root = contentRoot()
        if (root !is ViewGroup) {
            return
        }

        // Resizes the first child of the content root, and only when that root is a ViewGroup.
        val container = root.getChildAt(0) ?: return
        val layoutParams = container.layoutParams as ViewGroup.LayoutParams
        val metrics = resources.displayMetrics
        // Config sizes are in dp, and 0 means WRAP_CONTENT; e.g. 540 dp at density 2.0 becomes
        // 1080 px.
        layoutParams.width = if (targetWidth == 0) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetWidth.toFloat(), metrics).toInt()
        }
        layoutParams.height = if (targetHeight == 0) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetHeight.toFloat(), metrics).toInt()
        }
        // Assigning the params back makes the view lay itself out with the new size.
        container.layoutParams = layoutParams
    }

    private fun loadLoginPage() {
        val flipboardManager = FlipboardManager.instance
        // Phones fill the screen; tablets use a dialog layout with a wrapping window, sized
        // afterwards from the config.
        if (!flipboardManager.isTablet) {
            setContentView(R.layout.service_login_web)
            this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            setContentView(R.layout.service_login_web_dialog)
            this.window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Runs after setContentView so the container it resizes exists.
            applyTabletDialogSize()
        }
        this.showTitleBar = false

        val currentUser = flipboardManager.currentUser
        var loginUrl = when {
            this.subscribe -> flipboardManager.appStorage.getSubscribeUrl(currentUser, this.serviceName)
            else -> flipboardManager.appStorage.getLoginUrl(currentUser, this.serviceName, this.serviceHost)
        }
        // logged without the token
        val loggableUrl = loginUrl
        if (this.token != null) {
            // Uses "&" when the URL already has a query and "?" otherwise; e.g. "login?x=1"
            // becomes "login?x=1&token=T".
            loginUrl = StringFormat.format(
                    if (loginUrl!!.contains("?")) "%s&token=%s" else "%s?token=%s",
                    loginUrl, this.token)
        }

        log.info("login: %s -> %s", serviceName, loggableUrl)
        this.webView = findViewById<FLWebView>(R.id.web_view).also { view ->
            view.settings.let { s ->
                s.savePassword = false
                s.saveFormData = false
                s.cacheMode = WebSettings.LOAD_NO_CACHE
            }
        }
        val cookieManager = CookieManager.getInstance()
        // Clears all WebView cookies, then copies in the network client's cookies so the page
        // shares the app's session; nothing is copied unless the cookie jar is a CookieSource.
        cookieManager.removeAllCookies(null)
        cookieManager.setAcceptCookie(true)
        (flipboardManager.networkService.getClient().cookieJar as? CookieSource)?.cookies()?.forEach { cookie ->
            cookieManager.setCookie(cookie.domain, cookie.toString())
        }
        // Writes the cookies out before the first page load.
        cookieManager.flush()

        this.webView?.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                log.info("page end: %s", token?.let { url.replace(it, "") } ?: url)
                if (isActive()) {
                    // Closes the loading dialog that is shown before each load and navigation.
                    AlertDialogs.dismiss(this@ServiceLoginActivity, "loading")
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                log.info("page start: %s", token?.let { url.replace(it, "") } ?: url)
                if (isActive()) {
                    // Page-start tracking also gets the URL with the token cut out.
                    FlipboardManager.instance.networkService.trackPageStart(token?.let { url.replace(it, "") } ?: url)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Once the activity is no longer active, every navigation is swallowed.
                if (!isActive()) {
                    return true
                }
                log.info("loading: %s", url)
                // Shown on every navigation attempt, including the custom schemes handled below;
                // onPageFinished dismisses it.
                AlertDialogs.showLoading(this@ServiceLoginActivity)

                when {
                    // The login result arrives as encoded JSON after this prefix; it is decoded
                    // and parsed, and a null parse falls back to a default UserInfo.
                    url.startsWith("flipboard://yoyo?json=") -> {
                        val json = url.substring("flipboard://yoyo?json=".length)
                        val userInfo = JsonParser.fromJson(StringCodec.decode(json), UserInfo::class.java) ?: UserInfo()

                        if (userInfo.success) {
                            val person = userInfo.get()
                            finishLogin(person)
                        } else if (userInfo.errorcode == 1103) {
                            log.info("%s: login was canceled: %s", serviceName, userInfo)
                            this@ServiceLoginActivity.finish()
                        } else {
                            // Uses the server's display message when there is one, otherwise a
                            // generic message.
                            val message = userInfo.displaymessage ?: getResources().getString(R.string.generic_login_err_msg)
                            AlertDialogs.showError(
                                    this@ServiceLoginActivity,
                                    this@ServiceLoginActivity.getString(R.string.generic_login_err_title), message, true)
                        }

                        // Returning true stops the WebView from trying to load the custom URL.
                        return true
                    }

                    url.startsWith("flipboard://openUrl?url=") -> {
                        // Opens the URL carried in the "url" query parameter outside the WebView.
                        val urlToOpen = Uri.parse(url).getQueryParameter("url")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)))
                        return true
                    }

                    // Store links go to whatever app handles them.
                    url.startsWith("market:") -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }

                    // Handled only when some app can take the intent; otherwise it falls through
                    // to return false and the WebView loads it.
                    url.startsWith("mailto:") -> {
                        val intent = Intent(Intent.ACTION_SENDTO).setDataAndType(Uri.parse(url), "text/html")
                        if (DeviceInfo.canHandleIntent(this@ServiceLoginActivity, intent)) {
                            this@ServiceLoginActivity.finish()
                            this@ServiceLoginActivity.startActivity(intent)
                            return true
                        }
                    }
                }

                // Any other URL loads normally inside the WebView.
                return false
            }
        })
        // Covers the first load; the first onPageFinished dismisses it.
        AlertDialogs.showLoading(this@ServiceLoginActivity)

        log.info("load url %s", loggableUrl)
        // Loads the URL that includes the token, while the log above uses the one without it.
        this@ServiceLoginActivity.webView?.loadUrl(loginUrl)
    }

    override fun getPageName(): String = "service_login"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the Google sign-in handler receive the result of the request it started.
        youTubeSignIn?.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val webView = webView
        if (webView != null) {
            val time = SystemClock.uptimeMillis()
            // A flagged touch, or a press under 400 ms after the last accepted one, skips history
            // and falls through to super. E.g. presses at 1000 and 1300 ms: the second is only 300
            // ms later, so it goes to super. The time is updated only when the check passes.
            if (!FlipboardManager.instance.isCurrentTouchFlagged && time - lastBackPressTime >= 400) {
                lastBackPressTime = time
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
            }
        }
        // Runs when there is no WebView, no history to go back to, or the press was filtered out.
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation decides which config width and height apply.
        applyTabletDialogSize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is set up if the activity is already finishing.
        if (this.isFinishing) {
            return
        }

        val intent = this.intent
        this.serviceName = intent.getStringExtra("service")
        this.serviceHost = intent.getStringExtra("service_host")
        this.subscribe = intent.getBooleanExtra("subscribe", false)
        // The token is used only by the web login path.
        this.token = intent.getStringExtra("extra_query_parameter_token")
        this.entrySectionId = intent.getStringExtra("extra_entry_section_id")
        this.usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from")

        // verify service name
        val service = FlipboardManager.instance.getConfigServiceByName(serviceName)
        // An unknown service closes the activity at once, logging only when the logger is enabled.
        if (service == null) {
            if (log.isEnabled) {
                // The main logger uses the base tag alone; other loggers add their name to it.
                val tag = if (log === Logger.main) Logger.baseTag() else "${Logger.baseTag()}: ${log.loggerName}"
                Log.d(tag, "missing service for ServiceLoginActivity")
            }
            this.finish()
            return
        }
        this.config = service

        // YouTube with Play services takes the Google path; YouTube without them falls through to
        // the native or web checks.
        if (serviceName == "youtube"
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.applicationContext) == ConnectionResult.SUCCESS) {
            // Sign-in results return through onActivityResult, which forwards them to this
            // handler.
            this.youTubeSignIn = GoogleSignInHandler(this, GoogleSignInHandler.GoogleAuthScope.YouTube, 3242, object : SignInResultListener {
                override fun onSignInSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
                    val flipboardManager = FlipboardManager.instance
                    // Trades the Google token for a UserInfo from the app's user service.
                    flipboardManager.userService.service
                            .loginWithToken(serviceName, token, tokenType)
                            .w0(Lb.a_2.b())
                            .b(object : EmptyConsumer<UserInfo>() {
                                override fun onNext(userInfoWrapper: UserInfo) {
                                    if (!userInfoWrapper.success) {
                                        throw IOException(userInfoWrapper.errormessage)
                                    }
                                    finishLogin(userInfoWrapper)
                                }

                                override fun onError(t: Throwable) {
                                    // Errors show a generic dialog on the main thread, and only
                                    // while the UI is available.
                                    flipboardManager.runOnMainThread {
                                        if (this@ServiceLoginActivity.isUiAvailable) {
                                            AlertDialogs.showError(this@ServiceLoginActivity,
                                                    this@ServiceLoginActivity.getString(R.string.generic_login_err_title),
                                                    this@ServiceLoginActivity.getString(R.string.generic_login_err_msg), true)
                                        }
                                    }
                                }
                            })
                }

                override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
                    // Shows the sign-in error message, and leaves the activity open.
                    if (this@ServiceLoginActivity.isUiAvailable) {
                        AlertDialogs.showError(
                                this@ServiceLoginActivity,
                                this@ServiceLoginActivity.getString(R.string.generic_login_err_title), errorMessage, true)
                    }
                }

                override fun onSignInCancelled(signInMethod: SignInManager.SignInMethod) {
                    // Cancelling shows a toast and closes the activity without setting a result.
                    ViewUtils.showToast(this@ServiceLoginActivity, R.string.google_sign_in_error_aborted)
                    this@ServiceLoginActivity.finish()
                }
            })
            // Starts Google sign-in right away, with no layout set first.
            this.youTubeSignIn?.startSignIn(this)
        } else if (service.authenticationMode == "native") {
            // The native form is used only when the config's authenticationMode is "native".
            setupNativeLogin(service)
        } else {
            // Every other service uses the web login page.
            loadLoginPage()
        }
    }
}

package flipboard.activities

import ads.FirstLaunchHelper
import ads.SignInManager
import ads.SignInManager.SignInMethod
import ads.SignInManager.UserCredential
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import app.launch.LoginResult
import app.signin.CredentialSignInHandler
import app.signin.SignInResultListener
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.flipboard.branch.BranchProvider
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import model.BranchReferralProperties
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import app.signin.SignInManager as ServiceSignIn

/**
 * The app's own account screen: sign up with an email, a name and a password, or log in to an
 * existing account (with the password, or with a login link sent by email), through
 * [SignInManager] against the content server; or sign in with another service (Google, Facebook,
 * Samsung, Twitter) through [app.signin.SignInManager], whose token the content server then takes.
 *
 * Screens that need an account open it with [startForResult] and get a [LoginResult] back: RESULT_OK
 * when the user signed in (or skipped, where skipping is offered), RESULT_CANCELED on Back.
 */
class AccountLoginActivity : FlipboardActivity(), SignInManager.ResultListener, SignInResultListener,
    CredentialSignInHandler.CredentialResultListener {

    /**
     * The screen's view model: the referral (a shared link) that brought a new user, so the screen
     * can say who invited them. Made by the view model component (key "AccountLoginActivity$a").
     */
    class a(private val branchProvider: BranchProvider) : ViewModel() {
        fun referral(context: Context): BranchReferralProperties? = branchProvider.getReferringParams(context)
    }

    private val model: a by viewModels()

    private lateinit var navFrom: String
    private var loginOnly = false
    private var startWithSignUp = false
    private var fromFirstLaunch = false
    private var allowExistingAccount = false
    private var showSkipButton = false

    /** The step shown, and on the email form whether it signs up (else logs in). */
    private var step = LoginStep.BUTTONS
    private var signUpMode = false
    private var busy = false
    /** Opened by the login link from the mail: once signed in, the app starts anew (no screen waits for a result). */
    private var openedFromLink = false

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var buttonsView: View
    private lateinit var formView: View
    private lateinit var nameField: EditText
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var errorView: TextView
    private lateinit var submitButton: Button
    private lateinit var magicLinkButton: Button
    private lateinit var switchView: TextView
    private lateinit var checkEmailView: TextView
    private lateinit var progressView: View

    private lateinit var serviceSignIn: ServiceSignIn

    /** Ends the email availability check still running, if any. */
    private var cancelEmailCheck: (() -> Unit)? = null

    override fun getPageName(): String = "account_login"

    override fun onDestroy() {
        cancelEmailCheck?.invoke()
        cancelEmailCheck = null
        super.onDestroy()
    }

    private val usageCategory: UsageEvent.EventCategory
        get() = if (FlipboardManager.instance.isBranchEnabled) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "account_login"
        loginOnly = intent.getBooleanExtra(EXTRA_LOGIN_ONLY, false)
        startWithSignUp = intent.getBooleanExtra(EXTRA_START_WITH_SIGN_UP, false)
        fromFirstLaunch = intent.getBooleanExtra(EXTRA_FROM_FIRST_LAUNCH, false)
        allowExistingAccount = intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_ACCOUNT, false)
        showSkipButton = intent.getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)

        titleView = findViewById(R.id.account_login_title)
        subtitleView = findViewById(R.id.account_login_subtitle)
        buttonsView = findViewById(R.id.account_login_buttons)
        formView = findViewById(R.id.account_login_form)
        nameField = findViewById(R.id.account_login_name)
        emailField = findViewById(R.id.account_login_email)
        passwordField = findViewById(R.id.account_login_password)
        errorView = findViewById(R.id.account_login_error)
        submitButton = findViewById(R.id.account_login_submit)
        magicLinkButton = findViewById(R.id.account_login_magic_link)
        switchView = findViewById(R.id.account_login_switch)
        checkEmailView = findViewById(R.id.account_login_check_email)
        progressView = findViewById(R.id.account_login_progress)

        // The heading names what the account is for: the section or topic the caller passed, else
        // in the first launch the user who invited the new user through a shared link.
        val forTitle = intent.getStringExtra(EXTRA_LOGIN_FOR_TITLE)
            ?: (if (fromFirstLaunch) model.referral(this)?.fromUserName?.takeIf { it.isNotEmpty() } else null)
        titleView.text = if (forTitle != null) {
            getString(R.string.account_login_title_format, forTitle)
        } else {
            getString(R.string.account_login_title)
        }

        serviceSignIn = ServiceSignIn(this, this)
        bindServiceButton(R.id.account_login_google, SignInMethod.google, serviceSignIn.initGoogleSignIn(REQUEST_GOOGLE))
        // Facebook is offered only where its SDK was set up with the app's id.
        bindServiceButton(
            R.id.account_login_facebook,
            SignInMethod.facebook,
            startFacebookSdk() && serviceSignIn.initFacebookSignIn()
        )
        bindServiceButton(
            R.id.account_login_samsung,
            SignInMethod.samsung,
            serviceSignIn.initSamsungSignIn(REQUEST_SAMSUNG_DISCLAIMER, REQUEST_SAMSUNG_TOKEN)
        )
        bindServiceButton(R.id.account_login_twitter, SignInMethod.twitter, serviceSignIn.initTwitterSignIn())

        findViewById<View>(R.id.account_login_signup_email).apply {
            visibility = if (loginOnly) View.GONE else View.VISIBLE
            setOnClickListener { showForm(signUp = true) }
        }
        findViewById<View>(R.id.account_login_login_email).apply {
            visibility = if (canLogIn()) View.VISIBLE else View.GONE
            setOnClickListener { showForm(signUp = false) }
        }
        findViewById<View>(R.id.account_login_skip).apply {
            visibility = if (showSkipButton) View.VISIBLE else View.GONE
            setOnClickListener { finishWithResult(Activity.RESULT_OK, completed = false, existingAccount = false) }
        }
        submitButton.setOnClickListener { submit() }
        magicLinkButton.setOnClickListener { requestMagicLink() }
        switchView.setOnClickListener { showForm(signUp = !signUpMode) }

        if (startWithSignUp && !loginOnly) {
            showForm(signUp = true)
        } else {
            showStep(LoginStep.BUTTONS)
        }
        if (savedInstanceState == null) intent.data?.let { openLoginLink(it) }
        // Opened to log in, the screen offers a login the device's password store keeps (its picker).
        if (savedInstanceState == null && intent.data == null && !(startWithSignUp && !loginOnly)) {
            serviceSignIn.restoreCredential(true, this)
        }
    }

    /** The user picked a saved login in the device's picker: it logs in as if typed. */
    override fun onCredentialRetrieved(credential: UserCredential) {
        showForm(signUp = false)
        emailField.setText(credential.email)
        setBusy(true)
        SignInManager.loginWithCredential(credential, false, this)
    }

    override fun onCredentialUnavailable() {}

    /** The login link mailed by [requestMagicLink] (flipboard://magiclink?email=…&token=…) logs in to that account. */
    private fun openLoginLink(link: Uri) {
        val email = link.getQueryParameter("email") ?: return
        val token = link.getQueryParameter("token") ?: return
        openedFromLink = true
        showForm(signUp = false)
        emailField.setText(email)
        setBusy(true)
        SignInManager.loginWithMagicLink2(email, token, this)
    }

    /**
     * Starts the Facebook SDK with the app's id from the manifest (com.facebook.sdk.ApplicationId), once. On a
     * device the SDK's own start-up provider does this when the app starts; the build merges no library
     * manifest, so the screen that offers Facebook sign-in starts it. False when no app id is set. The SDK's own
     * requests (its settings as it starts, app events, the profile) go to the Graph API on its domain: the
     * build's (facebook_domain), this machine, since no Facebook app is registered for this build.
     */
    private fun startFacebookSdk(): Boolean {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setFacebookDomain(getString(R.string.facebook_domain))
            try {
                FacebookSdk.sdkInitialize(applicationContext)
            } catch (e: FacebookException) {
                return false
            }
        }
        return FacebookSdk.isInitialized()
    }

    /** Logging in is offered unless the screen was opened to make a new account only. */
    private fun canLogIn(): Boolean = loginOnly || allowExistingAccount || !startWithSignUp

    private fun bindServiceButton(id: Int, method: SignInMethod, available: Boolean) {
        findViewById<View>(id).apply {
            visibility = if (available && !startWithSignUp) View.VISIBLE else View.GONE
            setOnClickListener {
                // Busy before the service starts: one that answers at once (Twitter's) ends it again.
                if (!busy) {
                    setBusy(true)
                    if (!serviceSignIn.signIn(method, fromFirstLaunch, loginOnly, navFrom)) setBusy(false)
                }
            }
        }
    }

    private fun showStep(newStep: LoginStep) {
        step = newStep
        buttonsView.visibility = if (step == LoginStep.BUTTONS) View.VISIBLE else View.GONE
        formView.visibility = if (step == LoginStep.EMAIL_INPUT) View.VISIBLE else View.GONE
        checkEmailView.visibility = if (step == LoginStep.LOGIN_LINK_CHECK_EMAIL) View.VISIBLE else View.GONE
        subtitleView.visibility = if (step == LoginStep.BUTTONS) View.VISIBLE else View.GONE
        setBusy(false)
        FirstLaunchHelper.logEnter(fromFirstLaunch, step.usageName, navFrom, usageCategory)
    }

    private fun showForm(signUp: Boolean) {
        signUpMode = signUp && !loginOnly
        nameField.visibility = if (signUpMode) View.VISIBLE else View.GONE
        magicLinkButton.visibility = if (signUpMode) View.GONE else View.VISIBLE
        submitButton.setText(if (signUpMode) R.string.account_login_signup_submit else R.string.login_button)
        // From the one form the user may switch to the other, where both are offered.
        val canSwitch = if (signUpMode) canLogIn() else !loginOnly
        switchView.visibility = if (canSwitch) View.VISIBLE else View.GONE
        switchView.setText(if (signUpMode) R.string.fl_account_login_subheader else R.string.account_login_switch_to_signup)
        errorView.text = null
        showStep(LoginStep.EMAIL_INPUT)
    }

    private fun setBusy(isBusy: Boolean) {
        busy = isBusy
        progressView.visibility = if (isBusy) View.VISIBLE else View.GONE
        submitButton.isEnabled = !isBusy
        magicLinkButton.isEnabled = !isBusy
    }

    private fun showError(message: String?) {
        setBusy(false)
        val text = message ?: getString(R.string.please_try_again_later)
        // On the choice of ways (the server refused another service's account) it shows under the heading.
        if (step == LoginStep.BUTTONS) subtitleView.text = text else errorView.text = text
    }

    private fun submit() {
        if (busy) return
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_login_fields_empty))
            return
        }
        errorView.text = null
        setBusy(true)
        if (!signUpMode) {
            SignInManager.loginWithPassword(email, password, null, false, this)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.account_login_email_invalid))
            return
        }
        val fullName = nameField.text.toString().trim().takeIf { it.isNotEmpty() }
        // The address is checked first, so a taken one is answered before an account is asked for.
        val emailCheck = FlipboardManager.instance.userService.getApiService().checkEmail(email)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                if (response.success) {
                    SignInManager.signUp(email, password, fullName, null, this)
                } else {
                    showError(getString(R.string.account_login_email_taken))
                }
            }, { showError(null) })
        cancelEmailCheck = { emailCheck.dispose() }
    }

    private fun requestMagicLink() {
        if (busy) return
        val email = emailField.text.toString().trim()
        if (email.isEmpty()) {
            showError(getString(R.string.account_login_fields_empty))
            return
        }
        setBusy(true)
        SignInManager.requestMagicLink2(email) { errorMessage ->
            if (errorMessage == null) {
                checkEmailView.text = getString(R.string.account_login_check_email_format, email)
                showStep(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showError(errorMessage)
            }
        }
    }

    // --- the app's account (SignInManager.ResultListener)

    override fun onSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?) {
        FirstLaunchHelper.logExit(
            fromFirstLaunch, usageCategory, step.usageName, navFrom, signInMethod, isExistingUser, userCredential, 1
        )
        SignInManager.onAuthFinished(isExistingUser, navFrom)
        // A password the user typed is offered to the device's credential store before leaving.
        serviceSignIn.saveCredential(userCredential) {
            finishWithResult(Activity.RESULT_OK, completed = true, existingAccount = isExistingUser)
            if (openedFromLink) {
                startActivity(
                    LaunchActivity.createIntent(this, navFrom)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
        }
    }

    override fun onError(errorMessage: String?, authFailedUserCredential: UserCredential?) {
        showError(errorMessage)
    }

    // --- other services (SignInResultListener): their token signs in on the content server

    override fun onSignInSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
        setBusy(true)
        SignInManager.signInWithService(serviceId, token, tokenType, apiServerUrl, loginOnly, this)
    }

    override fun onSignInCancelled(signInMethod: SignInMethod) {
        setBusy(false)
    }

    override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
        SignInManager.trackSignInError(errorType, SignInManager.toSignInMethod(serviceId), loginOnly)
        showStep(LoginStep.BUTTONS)
        subtitleView.text = errorMessage ?: getString(R.string.please_try_again_later)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!serviceSignIn.handleActivityResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back from the form goes to the choice of ways, unless the screen opened on the form.
        if (step != LoginStep.BUTTONS && !(startWithSignUp && !loginOnly)) {
            showStep(LoginStep.BUTTONS)
        } else {
            FirstLaunchHelper.logExit(fromFirstLaunch, usageCategory, step.usageName, navFrom, null, false, null, 0)
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    private fun finishWithResult(resultCode: Int, completed: Boolean, existingAccount: Boolean) {
        setResult(
            resultCode,
            Intent()
                .putExtra(RESULT_SIGN_UP_OR_LOGIN_COMPLETED, completed)
                .putExtra(RESULT_LOGGED_INTO_EXISTING_ACCOUNT, existingAccount)
        )
        finish()
    }

    companion object {
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        const val EXTRA_LOGIN_FOR_TITLE = "extra_login_for_title"
        const val EXTRA_LOGIN_ONLY = "extra_login_only"
        const val EXTRA_START_WITH_SIGN_UP = "extra_start_with_sign_up"
        const val EXTRA_FROM_FIRST_LAUNCH = "extra_from_first_launch"
        const val EXTRA_ALLOW_EXISTING_ACCOUNT = "extra_allow_existing_account"
        const val EXTRA_SHOW_SKIP_BUTTON = "extra_show_skip_button"
        const val RESULT_SIGN_UP_OR_LOGIN_COMPLETED = "result_sign_up_or_login_completed"
        const val RESULT_LOGGED_INTO_EXISTING_ACCOUNT = "result_logged_into_existing_account"

        private const val DEFAULT_REQUEST_CODE = 7001
        private const val REQUEST_GOOGLE = 7002
        private const val REQUEST_SAMSUNG_DISCLAIMER = 7003
        private const val REQUEST_SAMSUNG_TOKEN = 7004

        /**
         * Opens the account screen from [activity]; [callback] gets how it ended. [loginFor] names
         * what the account is for (a section or topic, shown in the heading). [loginOnly] offers
         * only logging in; [startWithSignUp] opens on the sign-up form; [fromFirstLaunch] counts the
         * screen in the first launch; [allowExistingAccount] lets a sign-up switch to logging in;
         * [showSkipButton] lets the user go on without an account.
         */
        @JvmStatic
        @JvmOverloads
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String,
            loginFor: SectionItem? = null,
            loginOnly: Boolean = false,
            startWithSignUp: Boolean = false,
            fromFirstLaunch: Boolean = false,
            allowExistingAccount: Boolean = false,
            showSkipButton: Boolean = false,
            requestCode: Int = DEFAULT_REQUEST_CODE,
            callback: (LoginResult) -> Unit,
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_LOGIN_ONLY, loginOnly)
                .putExtra(EXTRA_START_WITH_SIGN_UP, startWithSignUp)
                .putExtra(EXTRA_FROM_FIRST_LAUNCH, fromFirstLaunch)
                .putExtra(EXTRA_ALLOW_EXISTING_ACCOUNT, allowExistingAccount)
                .putExtra(EXTRA_SHOW_SKIP_BUTTON, showSkipButton)
                .putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
            loginFor?.title?.let { intent.putExtra(EXTRA_LOGIN_FOR_TITLE, it) }
            activity.startForResult(intent, requestCode) { _, resultCode, data ->
                callback(
                    LoginResult(
                        resultCode = resultCode,
                        success = resultCode == Activity.RESULT_OK,
                        isSignUpOrLoginCompleted = resultCode == Activity.RESULT_OK &&
                            data?.getBooleanExtra(RESULT_SIGN_UP_OR_LOGIN_COMPLETED, false) == true,
                        loggedIntoExistingAccount = data?.getBooleanExtra(RESULT_LOGGED_INTO_EXISTING_ACCOUNT, false) == true,
                        data = data,
                    )
                )
            }
        }
    }
}

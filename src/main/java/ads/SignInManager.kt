/*
 * Drives account sign-up and sign-in against the user service's API. Each entry point builds a
 * request, runs it off the main thread and routes the response into a handler class, which either
 * reports an error or installs the signed-in User on FlipboardManager.instance. Both outcomes end
 * in notifySignInSuccess or notifySignInError, which log analytics and then call the
 * ResultListener on the main thread. Password and magic-link logins go through handleLoginResult,
 * which sets a new User, starts its sync and reports success only once that sync ends. When
 * isBoxerApp is set, sign-up and service sign-in first upload the current user's pending state.
 */
package ads

import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.abtest.AbTestCache
import flipboard.core.R
import flipboard.io.FlipNetwork
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.User.SyncStatus
import flipboard.toolbox.usage.UsageEvent
import app.launch.LaunchFlow
import pb.l_2
import io.reactivex.rxjava3.core.ObservableSource
import rx.EmptyConsumer
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import io.reactivex.rxjava3.functions.Consumer
import sb.e_2
import io.reactivex.rxjava3.functions.Function

object SignInManager {
    /**
     * Constant names are lower-case because they are used as-is: notifySignInSuccess writes the
     * name into the analytics "method" value, and trackSignInError sends the constant as
     * target_id.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * The notify helpers deliver both callbacks through runOnMainThread, so implementations may
     * touch UI directly.
     */
    interface ResultListener {
        /**
         * userCredential is the credential used for the attempt; service sign-ins and magic-link
         * logins pass null here.
         */
        fun onSuccess(
            signInMethod: SignInMethod,
            isExistingUser: Boolean,
            userCredential: UserCredential?
        )

        /**
         * authFailedUserCredential is non-null only when handleLoginResult sees error code 1102 or
         * 1107 on a credential login; every other error path leaves it null.
         */
        fun onError(errorMessage: String?, authFailedUserCredential: UserCredential?)
    }

    /**
     * Signs up user with [usernameOrEmail] and [password]
     */
    fun signUp(
        usernameOrEmail: String,
        password: String,
        fullName: String?,
        smartLockIdToken: String?,
        resultListener: ResultListener
    ) {
        // The account is created under the "briefing_plus" service in the Boxer app and under
        // "flipboard" otherwise.
        val isBoxerApp = FlipboardManager.instance.isBoxerApp
        val service = if (isBoxerApp) "briefing_plus" else "flipboard"

        // The handlers are attached to this connect request before it goes into
        // syncStateBeforeLogin, so in the Boxer case they run on the connect response that
        // UserStateMapper hands back after the upsync.
        val signupObservable: l_2<UserInfo> = FlipboardManager.instance.userService
            .getApiService()
            .connectAccount(
                usernameOrEmail,
                fullName,
                password,
                null,
                service,
                smartLockIdToken
            )

        // First upsync.
        syncStateBeforeLogin(
            signupObservable.subscribeOnIo()
                .E(
                    ConnectSuccessHandler(
                        resultListener,
                        usernameOrEmail,
                        fullName,
                        password,
                        smartLockIdToken
                    )
                )
                .C(ConnectErrorHandler(resultListener))
        ).b(EmptyConsumer())
    }

    /**
     * Signs in a user with a service.
     */
    fun signInWithService(
        serviceIdentifier: String, token: String,
        tokenType: String?, apiServerUrl: String?, loginOnly: Boolean,
        resultListener: ResultListener
    ) {
        // This runs before the blank-token check, so an unsupported serviceIdentifier throws out
        // of this method instead of reaching resultListener.
        val signInMethod = toSignInMethod(serviceIdentifier)

        // A blank token (empty or whitespace only) never reaches the API; it is reported with
        // error type "empty_token".
        if (token.isBlank()) {
            notifySignInError(resultListener, signInMethod, null, "empty_token", loginOnly)
            return
        }

        // loginOnly picks the login endpoint over the connect endpoint and is also passed on as
        // userIntentWasLogin, so errors are tracked as "signin" rather than "signup".
        val observable = if (loginOnly) {
            FlipboardManager.instance.userService.getApiService()
                .loginWithSsoToken(serviceIdentifier, token, tokenType, apiServerUrl)
        } else {
            FlipboardManager.instance.userService.getApiService()
                .connectWithSsoToken(serviceIdentifier, token, tokenType, apiServerUrl)
        }

        // Unlike signUp, the handlers are attached after syncStateBeforeLogin here, so they
        // receive whatever the wrapped chain emits.
        syncStateBeforeLogin(observable).subscribeOnIo()
            .E(FlapSuccessHandler(resultListener, signInMethod, loginOnly))
            .C(FlapErrorHandler(resultListener, signInMethod, loginOnly))
            .b(
                EmptyConsumer()
            )
    }

    /**
     * Sign in a user with [userCredential]
     */
    fun loginWithCredential(
        userCredential: UserCredential,
        forgetCurrentAccount: Boolean,
        resultListener: ResultListener
    ) {
        // A false forgetCurrentAccount is sent as null rather than false.
        val observable = FlipboardManager.instance.userService.getApiService()
            .login(userCredential.email, userCredential.password, if (forgetCurrentAccount) true else null)
        // No switch back to the main thread here; the handlers run off the main thread and rely on
        // the notify helpers to post the listener calls.
        observable.subscribeOnIo()
            .E(LoginSuccessHandler(userCredential, resultListener))
            .C(LoginErrorHandler(resultListener))
            .b(EmptyConsumer())
    }

    /**
     * Sign in a user with [usernameOrEmail] and [password].
     */
    fun loginWithPassword(
        usernameOrEmail: String,
        password: String,
        smartLockIdToken: String?,
        forgetCurrentAccount: Boolean,
        resultListener: ResultListener
    ) {
        // fullName is null for a login, fromSmartLock is true whenever a Smart Lock token is
        // given, and isSavedCredential is always false on this path.
        val userCredential = UserCredential(usernameOrEmail, null, password,
            smartLockIdToken, smartLockIdToken != null, false)
        loginWithCredential(userCredential, forgetCurrentAccount, resultListener)
    }

    /**
     * Request the Magic Link for [email]
     */
    fun requestMagicLink2(email: String, onRequestFinish: (String?) -> Unit) {
        // Only this flow switches to the main thread in the chain itself, because onRequestFinish
        // is called directly rather than through the notify helpers.
        FlipboardManager.instance.userService.getApiService()
            .requestMagicLink(email)
            .subscribeOnIo()
            .observeOnMain()
            .E(MagicLinkRequestSuccessHandler(onRequestFinish))
            .C(MagicLinkRequestErrorHandler(onRequestFinish))
            .b(EmptyConsumer())
    }

    /**
     * Shares handleLoginResult with password login but passes no credential, so onError and
     * onSuccess both receive null for it.
     */
    fun loginWithMagicLink2(email: String, token: String, resultListener: ResultListener) {
        FlipboardManager.instance.userService.getApiService()
            .loginWithMagicLink(email, token)
            .subscribeOnIo()
            .E(MagicLinkSuccessHandler(resultListener))
            .C(MagicLinkErrorHandler(resultListener))
            .b(EmptyConsumer())
    }

    /**
     * Log the activation usage event
     */
    @JvmStatic
    fun trackActivation(navFrom: String) {
        // Branch-enabled builds report the activation under the branch_firstlaunch category; the
        // event action is the same either way.
        val event = if (FlipboardManager.instance.isBranchEnabled) {
            UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.branch_firstlaunch)
        } else {
            UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
        }.set(UsageEvent.CommonEventData.nav_from, navFrom)

        // Each LaunchFlow value is used once and then cleared. For example, if userId is set it
        // goes into the method field and becomes null, so a second call in the same process leaves
        // method unset.
        LaunchFlow.userId?.let {
            event.set(UsageEvent.CommonEventData.method, it)
            LaunchFlow.userId = null
        }

        LaunchFlow.deviceId?.let {
            event.set(UsageEvent.CommonEventData.section_id, it)
            LaunchFlow.deviceId = null
        }

        LaunchFlow.sessionToken?.let {
            event.set(UsageEvent.CommonEventData.refer_url, it)
            LaunchFlow.sessionToken = null
        }

        LaunchFlow.email?.let {
            event.set(UsageEvent.CommonEventData.url, it)
            LaunchFlow.email = null
        }

        // The Adjust attribution values are set on every call, whatever AdjustTracker holds at
        // that moment.
        event.set(UsageEvent.CommonEventData.tracker_token, AdjustTracker.token)
        event.set(UsageEvent.CommonEventData.ad_campaign, AdjustTracker.adCampaign)
        event.set(UsageEvent.CommonEventData.ad_group, AdjustTracker.adGroup)
        event.submit()

        // Activation
        OnboardingState.state = 3

        // The Firebase "activated" event carries navFrom under the key "source".
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", bundle)

        // Adjust activation token
        val adjustEvent = AdjustEvent("YOUR_ADJUST_EVENT_TOKEN")
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * In the Boxer app, uploads the current user's pending state first (if any) and then
     * continues with [obs].
     */
    private fun syncStateBeforeLogin(obs: l_2<UserInfo>): l_2<UserInfo> {
        // Outside the Boxer app nothing is uploaded and obs is returned as given.
        if (!FlipboardManager.instance.isBoxerApp) {
            return obs
        } else {
            val u = FlipboardManager.instance.currentUser

            // The user is flagged as changed before pendingState is read below.
            u.modify {
                u.changed = true
                true
            }

            // pendingState is cleared before the upload is started, so the same state is not
            // uploaded twice. If there is no pending state, obs is returned unchanged. An upsync
            // error is only logged as non-fatal: the state is pending again and obs runs all the same.
            return u.pendingState?.let { upsync ->
                u.pendingState = null
                u.upsyncState(upsync)
                    .C(UpsyncErrorHandler)
                    .j0 { u.pendingState = upsync; l_2.d0(upsync) }
                    .O(UserStateMapper(obs))
            } ?: obs
        }
    }

    /**
     * Turns a login response into either an error report or a newly installed, syncing User. It is
     * shared by password login and magic-link login, and success is reported only after the new
     * user's first sync ends.
     */
    private fun handleLoginResult(
        result: UserInfo,
        authAttemptedUserCredential: UserCredential?,
        resultListener: ResultListener
    ) {
        if (!result.success) {
            val message: String?
            val deleteCurrentUser: Boolean
            // Codes 1102 and 1107 are treated as authorization failures; any other code gets the
            // generic retry message.
            when (result.errorcode) {
                1102, 1107 -> {
                    // For example, errorcode 1107 with loginDetails.error 3111 shows the server's
                    // own errormessage, while 1107 with any other detail shows the generic
                    // unauthorized text.
                    message = if (result.loginDetails?.error == 3111) {
                        result.errormessage
                    } else {
                        FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                    }
                    // Only the authorization codes hand the attempted credential back to onError;
                    // for others the credential is dropped.
                    deleteCurrentUser = true
                }
                else -> {
                    message = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    deleteCurrentUser = false
                }
            }
            // The numeric code becomes the tracked error type, and the attempt is always tracked
            // as a login.
            notifySignInError(
                resultListener, SignInMethod.flipboard, message, result.errorcode.toString(), true,
                if (deleteCurrentUser) authAttemptedUserCredential else null
            )
        } else {
            // Update AB tests
            AbTestCache.updateExperiments(result.experiments)
            // Some responses nest the user data in userInfo; otherwise the top-level result holds
            // it.
            val userInfo = result.userInfo ?: result
            val instance = FlipboardManager.instance

            // Prepare the current user
            val currentUser = User(userInfo.userid)

            // The new User is filled from the response before setUser, so the manager never holds
            // it without services and magazines.
            currentUser.apEligible = userInfo.apEligible
            currentUser.apEnabled = userInfo.apEnabled
            currentUser.updateMyServices(userInfo.myServices)
            currentUser.updateMagazines(userInfo.magazines)

            // Assign the current user to Flipboard
            instance.setUser(currentUser)

            // The user is read back from the manager after setUser, so sync and the observer apply
            // to whatever setUser installed.
            val sectionStore = FlipboardManager.instance.currentUser
            sectionStore.startSync()
            // The network refresh is started and its result ignored.
            FlipNetwork.refresh().b(EmptyConsumer())

            // The observer can see several sync states; the flag makes sure the listener hears
            // success only once, on the first failed or succeeded state.
            val reported = AtomicBoolean(false)
            sectionStore.addObserver({ _, syncStatus, _ ->
                if ((syncStatus == SyncStatus.SYNC_FAILED || syncStatus == SyncStatus.SYNC_SUCCEEDED) && reported.compareAndSet(false, true)) {
                    // A failed sync still counts as a successful login here.
                    onSyncComplete(resultListener, authAttemptedUserCredential, sectionStore, syncStatus, null)
                }
            })
        }
    }

    /**
     * Handles the account-connect response of signUp. A response for a different user id installs
     * a new User and waits for its sync before reporting; a response for the current user updates
     * it in place and reports at once.
     */
    internal class ConnectSuccessHandler(
        private val resultListener: ResultListener,
        private val usernameOrEmail: String,
        private val fullName: String?,
        private val password: String,
        private val smartLockIdToken: String?
    ) :
        Consumer<UserInfo> {
        @Throws(Exception::class)
        override fun accept(userInfo: UserInfo) {
            // A rejected sign-up is tracked with a null error type and as "signup".
            if (!userInfo.success) {
                notifySignInError(
                    resultListener, SignInMethod.flipboard, userInfo.errormessage, null,
                    false
                )
            } else {
                // Update AB tests
                AbTestCache.updateExperiments(userInfo.experiments)

                // Prepare the current user.
                val signInUserInfo = userInfo.userInfo ?: userInfo
                val userId = signInUserInfo.userid
                // Matching ids mean the connect attached to the user already loaded, so no new
                // User is created.
                if (userId != FlipboardManager.instance.currentUser.uid) {
                    // NOT CURRENT USER

                    val currentUser = User(userId)

                    // Wait for the new user's sync before reporting success.
                    val reported = AtomicBoolean(false)
                    // The observer is registered before setUser so any sync state the new user
                    // reports from that point on reaches it.
                    currentUser.addObserver({ section, syncStatus, data ->
                        if ((syncStatus == SyncStatus.SYNC_FAILED || syncStatus == SyncStatus.SYNC_SUCCEEDED) && reported.compareAndSet(false, true)) {
                            val instance = FlipboardManager.instance
                            // Set MyServices to the currentUser.
                            instance.currentUser.updateMyServices(signInUserInfo.myServices)
                            instance.currentUser.updateMagazines(signInUserInfo.magazines)
                            // hasToc is passed as isExistingUser, which selects "logged_in" or
                            // "created_account" in analytics.
                            notifySignInSuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                        }
                    })

                    // Make the new user the current user.
                    FlipboardManager.instance.setUser(currentUser)
                } else {
                    // CURRENT USER

                    val instance = FlipboardManager.instance
                    // For the current user success is reported without waiting for any sync.
                    val sectionStore = instance.currentUser

                    // Set MyServices to the currentUser.
                    sectionStore.updateMyServices(signInUserInfo.myServices)
                    sectionStore.updateMagazines(signInUserInfo.magazines)

                    notifySignInSuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                }
            }
        }
    }

    /**
     * Any failure of the connect request, including transport errors, is reported with no message,
     * no error type and no credential.
     */
    internal class ConnectErrorHandler(private val resultListener: ResultListener) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            notifySignInError(
                resultListener, SignInMethod.flipboard, null, null, false
            )
        }
    }

    /**
     * Handles service sign-in responses. Success is reported only from inside the onUserLoggedIn
     * callback, and the first launch is marked done only when loginOnly is set.
     */
    internal class FlapSuccessHandler(
        private val resultListener: ResultListener,
        private val signInMethod: SignInMethod,
        private val loginOnly: Boolean
    ) : e_2<UserInfo?> {
        @Throws(Exception::class)
        override fun accept(userInfo: UserInfo?) {
            // A null response is turned into an error with the fixed type "empty_flap_response".
            if (userInfo == null) {
                notifySignInError(
                    resultListener, signInMethod,
                    "Unexpected null response from flap", "empty_flap_response", loginOnly
                )
            } else if (!userInfo.success) {
                notifySignInError(
                    resultListener, signInMethod, userInfo.errormessage,
                    userInfo.errorcode.toString(), loginOnly
                )
            } else {
                // Update AB tests
                AbTestCache.updateExperiments(userInfo.experiments)

                FlipboardManager.instance.onUserLoggedIn(userInfo, { _, _, _ ->
                    if (loginOnly) {
                        FlipboardManager.instance.markFirstLaunchDone()
                    }
                    // Service sign-ins never return a credential to the listener.
                    notifySignInSuccess(resultListener, signInMethod, userInfo.hasToc, null)
                })
            }
        }
    }

    /**
     * The exception message is used both as the shown message and as the tracked error type, and
     * both may be null.
     */
    internal class FlapErrorHandler(
        private val resultListener: ResultListener,
        private val signInMethod: SignInMethod,
        private val loginOnly: Boolean
    ) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(e: Throwable) {
            notifySignInError(resultListener, signInMethod, e.message, e.message, loginOnly)
        }
    }

    /**
     * Reports a successful flipboard login once the user's sync has failed or succeeded; any other
     * status does nothing. isExistingUser is always true on this path.
     */
    private fun onSyncComplete(
        resultListener: ResultListener,
        authAttemptedUserCredential: UserCredential?, user: User, syncStatus: SyncStatus,
        data: Any?
    ) {
        if (syncStatus == SyncStatus.SYNC_FAILED || syncStatus == SyncStatus.SYNC_SUCCEEDED) {
            FlipboardManager.instance.markFirstLaunchDone()
            notifySignInSuccess(
                resultListener, SignInMethod.flipboard, true, authAttemptedUserCredential
            )
        }
    }

    /**
     * True when the current user still needs account details or the "pref_pending_account_details"
     * preference is set; either is enough.
     */
    @JvmStatic
    val isPendingAccountDetails: Boolean
        get() {
            val user = FlipboardManager.instance.currentUser
            return user.needsAccountDetails() || FlipboardManager.instance.getPrefs().getBoolean(
                "pref_pending_account_details", false
            )
        }

    /**
     * For example "google" is not listed, so it throws IllegalArgumentException; only
     * "googleplus", "twitter", "facebook" and "samsung" are accepted.
     */
    fun toSignInMethod(serviceIdentifier: String): SignInMethod {
        // "googleplus" maps to google. SignInMethod.flipboard is never returned from here.
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "twitter" -> SignInMethod.twitter
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    // Error Handlers
    internal object UpsyncErrorHandler : Consumer<Throwable> {
        /**
         * Wraps the upsync failure in a RuntimeException with a fixed message and logs it as
         * non-fatal; it does not stop the sign-in chain.
         */
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            CrashReporter.logNonFatal(
                RuntimeException(
                    "Error upsyncing state before creating an account", throwable
                )
            )
        }
    }

    // Map to result from Flap state upsync call
    internal class UserStateMapper(private val observable: l_2<UserInfo>) :
        Function<UserState, ObservableSource<out UserInfo>> {
        /**
         * Discards the uploaded UserState and returns the sign-in observable given at
         * construction, so the chain emits the sign-in response instead of the upsync result.
         */
        @Throws(Exception::class)
        override fun apply(userState: UserState): ObservableSource<out UserInfo> {
            return observable
        }
    }

    /**
     * Passes the response on with the credential that was tried, so handleLoginResult can return
     * it on authorization errors and in onSuccess.
     */
    internal class LoginSuccessHandler(
        private val authAttempt: UserCredential, private val resultListener: ResultListener
    ) : Consumer<UserInfo> {
        @Throws(Exception::class)
        override fun accept(userInfo: UserInfo) {
            handleLoginResult(userInfo, authAttempt, resultListener)
        }
    }

    /**
     * Any transport failure becomes the offline message when the network service reports no
     * connection at that moment, and the retry message otherwise.
     */
    internal class LoginErrorHandler(private val resultListener: ResultListener) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            val context = FlipboardManager.instance.appContext
            val errorMessage: String = if (!FlipboardManager.instance.networkService.isConnected()) {
                context.getString(R.string.fl_account_login_failed_offline_message)
            } else {
                context.getString(R.string.please_try_again_later)
            }
            notifySignInError(
                resultListener, SignInMethod.flipboard, errorMessage, null, true
            )
        }
    }

    /**
     * Magic-link logins have no credential, so null is passed on.
     */
    internal class MagicLinkSuccessHandler(private val resultListener: ResultListener) :
        Consumer<UserInfo> {
        @Throws(Exception::class)
        override fun accept(userInfo: UserInfo) {
            handleLoginResult(userInfo, null, resultListener)
        }
    }

    /**
     * Same offline-or-retry choice as LoginErrorHandler, tracked as a login with no error type.
     */
    internal class MagicLinkErrorHandler(private val resultListener: ResultListener) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            val context = FlipboardManager.instance.appContext
            val errorMessage: String = if (!FlipboardManager.instance.networkService.isConnected()) {
                context.getString(R.string.fl_account_login_failed_offline_message)
            } else {
                context.getString(R.string.please_try_again_later)
            }
            notifySignInError(
                resultListener, SignInMethod.flipboard, errorMessage, null, true
            )
        }
    }

    /**
     * Calls onRequestFinish with null when the request succeeded and with a user-facing message
     * when the server rejected it.
     */
    internal class MagicLinkRequestSuccessHandler(private val onRequestFinish: (String?) -> Unit) :
        Consumer<FlapObjectResult<Any?>> {
        @Throws(Exception::class)
        override fun accept(flapObjectResult: FlapObjectResult<Any?>) {
            if (flapObjectResult.success) {
                onRequestFinish.invoke(null)
            } else {
                val errorMessage: String =
                    when (flapObjectResult.errorcode) {
                        1102, 1107 -> FlipboardManager.instance.appContext.getString(
                            R.string.please_try_again_later
                        )
                        else -> FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                onRequestFinish.invoke(errorMessage)
            }
        }
    }

    /**
     * A failed magic-link request yields the offline message when no connection is reported and
     * the retry message otherwise.
     */
    internal class MagicLinkRequestErrorHandler(private val onRequestFinish: (String?) -> Unit) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            val errorMessage: String = if (!FlipboardManager.instance.networkService.isConnected()) {
                FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
            } else {
                FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
            }
            onRequestFinish.invoke(errorMessage)
        }
    }

    /**
     * Tracks the error on the calling thread, then posts onError to the main thread.
     * authFailedUserCredential defaults to null, so only callers that pass it hand a credential
     * back.
     */
    private fun notifySignInError(
        resultListener: ResultListener,
        signInMethod: SignInMethod,
        errorMessage: String?,
        errorType: String?,
        userIntentWasLogin: Boolean,
        authFailedUserCredential: UserCredential? = null
    ) {
        trackSignInError(errorType, signInMethod, userIntentWasLogin)
        FlipboardManager.instance.runOnMainThread {
            resultListener.onError(
                errorMessage,
                authFailedUserCredential
            )
        }
    }

    /**
     * Logs a Firebase event and then posts onSuccess to the main thread.
     */
    private fun notifySignInSuccess(
        resultListener: ResultListener,
        signInMethod: SignInMethod,
        isExistingUser: Boolean,
        authAttemptedUserCredential: UserCredential?
    ) {
        // isExistingUser true logs "logged_in"; false logs "created_account".
        val signInResult = if (isExistingUser) "logged_in" else "created_account"
        val bundle = Bundle()
        bundle.putString("method", signInMethod.name)
        // The Smart Lock usage type is added only for credentials marked fromSmartLock:
        // "saved_credential" when isSavedCredential is set, otherwise "sign_in_hint".
        if (authAttemptedUserCredential != null && authAttemptedUserCredential.fromSmartLock) {
            bundle.putString(
                "smart_lock_usage_type",
                if (authAttemptedUserCredential.isSavedCredential) "saved_credential" else "sign_in_hint"
            )
        }
        val accessor = FlipboardManager.instance
        accessor.firebaseAnalytics.logEvent(signInResult, bundle)
        accessor.runOnMainThread({
            resultListener.onSuccess(
                signInMethod,
                isExistingUser,
                authAttemptedUserCredential
            )
        })
    }

    /**
     * Submits a display_error usage event. A null errorType leaves the type field null, and
     * userIntentWasLogin picks "signin" or "signup" as nav_from.
     */
    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, userIntentWasLogin: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, errorType)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(
                UsageEvent.CommonEventData.nav_from,
                if (userIntentWasLogin) "signin" else "signup"
            )
            .submit()
    }

    /**
     * Finishes onboarding after authentication. Only a sign-up (isLogin false) records activation
     * or sets the onboarding state and adds the topic picker sections. Every call marks the first
     * launch done and clears the backgrounded flag.
     */
    fun onAuthFinished(isLogin: Boolean, navFrom: String) {
        if (!isLogin) {
            if (FlipboardManager.instance.isBoxerApp) {
                // In the Boxer app trackActivation also sets the onboarding state, so only the
                // other branch sets it directly.
                trackActivation(navFrom)
            } else {
                OnboardingState.state = 3
            }

            FirstLaunchHelper.addTopicPickerSections()
        }

        val flipboardManager = FlipboardManager.instance
        flipboardManager.markFirstLaunchDone()
        flipboardManager.wasBackgrounded = false
        // The Play Store redirect preference is removed after each auth, whether login or sign-up.
        flipboardManager.getPrefs().edit().remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * Carries the credential of one sign-in attempt back to the listener. fromSmartLock and
     * isSavedCredential feed the Smart Lock analytics in notifySignInSuccess.
     */
    class UserCredential(
        val email: String,
        private val fullName: String?,
        val password: String,
        private val idToken: String?,
        val fromSmartLock: Boolean,
        val isSavedCredential: Boolean
    )
}

/*
 * Drives the consent flow for the app's privacy campaigns (US national privacy and GDPR) on top of
 * the consent library: it builds one shared library config, creates a consent library per request,
 * bound to the calling activity, and turns its callbacks into dialogs, flag resets and a signal.
 * Callers start either the first consent message through tryRetrieveConsentStatus or the privacy
 * manager through tryShowConsentPrivacyManager. Both run through createConsentLib and
 * createSpClient. The loadingMessage, showingPrivacyManager and consentStatusRetrieved flags are
 * shared by all of these paths. Subscribers to getConsentState learn when a load has settled, and
 * the getters read the stored consent data back.
 */
package app.consent

import ads.CrashReporter
import dialogs.ErrorDialogBuilder
import dialogs.AlertListener
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.ConfigOption
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents
import di.ConsentDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwitcherSheet
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import rxutil.SignalSubject
import app.settings.InternalToolsFragment
import util.RxUtils

/**
 * A singleton, so the flags below are shared by every activity and every library instance.
 */
object ConsentManager {
    /**
     * Set while a first-run message load is in flight. It blocks a second load and is cleared by
     * the finish, dismiss, error and destroy callbacks.
     */
    private var loadingMessage = false
    /**
     * The privacy-manager counterpart of loadingMessage. It stops the manager from being opened
     * twice and is reset on the same callbacks.
     */
    private var showingPrivacyManager = false
    private val log = Logger("consent", false)
    /**
     * Emits an empty string whenever consent loading ends, whether it succeeded or failed. Only
     * the emission matters, not the value.
     */
    private val consentState = SignalSubject<String>()
    /**
     * True means the status still has to be fetched. It starts true only if at least one campaign
     * is enabled, and it is set false once consent is ready or loading fails.
     */
    private var consentStatusRetrieved =
        InternalToolsFragment.isUsnatConsentEnabled() || InternalToolsFragment.isGdprConsentEnabled()

    /**
     * Built once, when the object is first used. Toggling the internal-tools switches later does
     * not change the property, environment or campaigns in this config.
     */
    private val spConfig = config {
        setAccountId(1142)
        // The property id and name depend on which app variant is running.
        setPropertyId(if (FlipboardManager.instance.isBoxerApp) 29608 else 29607)
        setPropertyName(if (FlipboardManager.instance.isBoxerApp) "android.briefing.v7" else "android.flipboard.v7")
        setCampaignsEnv(if (InternalToolsFragment.isStagingConsentEnabled()) CampaignsEnv.STAGE else CampaignsEnv.PUBLIC)
        // The US campaign is registered together with the CCPA-auth transition and legacy US
        // privacy string options.
        if (InternalToolsFragment.isUsnatConsentEnabled()) {
            +mapOf(
                CampaignType.USNAT to setOf(
                    ConfigOption.TRANSITION_CCPA_AUTH,
                    ConfigOption.SUPPORT_LEGACY_USPSTRING
                )
            )
        }
        if (InternalToolsFragment.isGdprConsentEnabled()) {
            +CampaignType.GDPR
        }
    }

    /**
     * Returns a library wired to this activity and to a client whose dialogs can or cannot be
     * cancelled, depending on allowDismissingDialog.
     */
    private fun createConsentLib(activity: FlipboardActivity, allowDismissingDialog: Boolean): SpConsentLib {
        val spConsentLib by spConsentLibLazy {
            setSpConfig(spConfig)

            // A uid of "0" is treated as no signed-in user, so no auth id is set in that case.
            val userId = FlipboardManager.instance.currentUser.uid.takeUnless { it == "0" }
            if (userId != null) {
                setAuthId(userId)
            }

            setActivity(activity)
            setSpClient(createSpClient(activity, allowDismissingDialog))
        }
        // Dispose the consent library together with the activity.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                log.d { "dispose SpConsentLib" }
                spConsentLib.dispose()
                loadingMessage = false
                showingPrivacyManager = false
            }
        })
        return spConsentLib
    }

    /**
     * Shows the loading dialog as soon as the client is built. Every later path that ends loading
     * hides it again: consent ready, error and UI ready.
     */
    private fun createSpClient(
        activity: FlipboardActivity,
        allowDismissingDialog: Boolean,
    ): SpClient {
        activity.loadingDialog.setCancelable(true).show()
        // Holds whichever container onUIReady creates, so that onUIFinished can dismiss it. At
        // most one of sheet and alert is set per client.
        var sheet: SwitcherSheet? = null
        var alert: ErrorDialogBuilder? = null

        return object : SpClient {
            /**
             * Passes every action back unchanged and only logs its type.
             */
            override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
                log.d { "[onAction] action type: ${consentAction.actionType.name}" }
                return consentAction
            }

            /**
             * Loading is complete here. Clearing the pending flag makes tryRetrieveConsentStatus
             * skip from now on and lets the satisfied checks look at stored data. The emit then
             * wakes any waiting subscribers.
             */
            override fun onConsentReady(consent: SPConsents) {
                log.d { "[onConsentReady] >>" }
                activity.hideLoading()

                log.d {
                    "   US Nat applies: ${isUsNatApplies()}, US Nat consent: ${getUsNatConsentString()}, CCPA consent: ${
                        getCcpaConsentString()
                    }"
                }

                log.d { "   GDPR applies: ${isGdprApplies()}, consent: ${getGdprConsentString()}" }
                setConsentStatusRetrieved(false)
                getConsentState().emit("")
                log.d { "<< [onConsentReady]" }
            }

            /**
             * The callback can arrive off the main thread, so hiding the loading dialog is posted
             * to it.
             */
            override fun onError(error: Throwable) {
                FlipboardManager.instance.runOnMainThread {
                    activity.hideLoading()
                }
                // Log SP error
                val errorString = buildString {
                    append("SourcePoint library failed to load")
                    if (loadingMessage) {
                        append(" when showing message")
                    } else if (showingPrivacyManager) {
                        append(" when showing privacy manager")
                    }
                }
                log.d(error) { "[onError] $errorString" }
                CrashReporter.logNonFatal(error, errorString)

                // Failure is handled like success for callers: the busy flags and the pending flag
                // are cleared and the signal fires. The app therefore does not retry within this
                // process.
                loadingMessage = false
                showingPrivacyManager = false
                setConsentStatusRetrieved(false)
                getConsentState().emit("")
            }

            override fun onMessageReady(message: JSONObject) {
                log.d { "[onMessageReady]" }
            }

            override fun onNativeMessageReady(
                message: MessageStructure,
                messageController: NativeMessageController
            ) {
                log.d { "[onNativeMessageReady]" }
            }

            override fun onNoIntentActivitiesFound(url: String) {
                log.d { "[onNoIntentActivitiesFound]" }
            }

            /**
             * The flow is over, so further loads are allowed again.
             */
            override fun onSpFinished(sPConsents: SPConsents) {
                log.d { "[onSpFinished]" }
                loadingMessage = false
                showingPrivacyManager = false
            }

            /**
             * Closes the sheet or dialog and detaches the library's view from its parent, so the
             * view can be attached again later.
             */
            override fun onUIFinished(view: View) {
                log.d { "[onUIFinished]" }
                sheet?.dismiss()
                alert?.dismiss()

                (view.parent as? ViewGroup)?.removeView(view)
            }

            /**
             * Places the library's view in a bottom sheet on phones and in a dialog otherwise.
             */
            override fun onUIReady(view: View) {
                log.d { "[onUIReady]" }
                activity.hideLoading()

                // If the activity can no longer show UI, nothing is displayed and the busy flags
                // are cleared so that a later attempt is not blocked.
                if (!activity.isUiAvailable) {
                    loadingMessage = false
                    showingPrivacyManager = false
                    return
                }
                if (FlipboardManager.instance.isPhone) {
                    // Gives the view the full content-root height. Together with the matching
                    // peekHeight below, the sheet opens fully expanded.
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.contentRoot().height
                    )
                    view.setBackgroundColor(Color.TRANSPARENT)

                    sheet = SwitcherSheet(activity, R.style.ConsentMessageThemeTransparent).apply {
                        setContentView(view)
                        setDraggable(false)
                        setCanceledOnTouchOutside(false)
                        // Only the privacy-manager path passes true. The first-run message sheet
                        // cannot be cancelled by back or outside touch.
                        setCancelable(allowDismissingDialog)
                        behavior.peekHeight = activity.contentRoot().height
                        setOnDismissListener { onDialogDismissed(it) }
                    }
                    sheet?.show()
                } else {
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    view.setBackgroundColor(Color.TRANSPARENT)

                    // On tablets the dialog can never be cancelled, whatever allowDismissingDialog
                    // is. Its dismiss listener clears the busy flags just as the phone sheet's
                    // listener does.
                    alert = ConsentDialog(view).apply {
                        setCancelable(false)
                        setBackdropDismissible(false)
                        setListener(object : AlertListener() {
                            override fun onDismiss(dialog: DialogFragment) {
                                loadingMessage = false
                                showingPrivacyManager = false
                            }
                        })
                    }
                    alert?.show(activity.supportFragmentManager, "consent")
                }
            }

            /**
             * Resets both flags on any sheet dismissal, including a cancel that happens before the
             * library reports that it has finished.
             */
            private fun onDialogDismissed(dialog: DialogInterface) {
                loadingMessage = false
                showingPrivacyManager = false
            }
        }
    }

    /**
     * Returns true only when a new message load has actually started. Three checks come first:
     * some campaign must be enabled, retrieval must still be pending, and no load may be in
     * flight.
     */
    @JvmStatic
    fun tryRetrieveConsentStatus(activity: FlipboardActivity): Boolean {
        val entryPoint = activity.javaClass.simpleName

        if (!InternalToolsFragment.isGdprConsentEnabled() && !InternalToolsFragment.isUsnatConsentEnabled()) {
            log.d {
                "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent disabled)"
            }
            return false
        }

        if (!consentStatusRetrieved) {
            log.d {
                "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent status already retrieved)"
            }
            return false
        }

        if (loadingMessage) {
            log.d {
                "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (already loading message)"
            }
            return false
        }

        // The flag is set before the library is created, so a second call made during setup also
        // skips.
        loadingMessage = true
        log.d {
            "[tryRetrieveConsentStatus] entry point: $entryPoint, loading message, has Flipboard user ID: ${FlipboardManager.instance.currentUser.uid != "0"}"
        }

        // False: the first-run message cannot be dismissed without acting on it.
        val spConsentLib = createConsentLib(activity, false)
        val userId = FlipboardManager.instance.currentUser.uid.takeUnless { it == "0" }
        spConsentLib.loadMessage(userId)
        return true
    }

    /**
     * Wipes the library's stored data, then removes four legacy CCPA keys from the default shared
     * preferences.
     */
    fun clearAllConsentData(context: Context) {
        log.write("[clearAllConsentData]")
        clearAllData(context)

        PreferenceManager.getDefaultSharedPreferences(context).edit {
            remove("sp.ccpa.authId")
            remove("sp.ccpa.metaData")
            remove("sp.ccpa.ccpaApplies")
            remove("sp.ccpa.userConsent")
        }
    }

    /**
     * Reads the US privacy string from the US campaign's GPP data. It is null if the campaign,
     * consent or key is missing, or if the value is not a JSON primitive. Otherwise the text is
     * passed through normalizeConsentString.
     */
    fun getCcpaConsentString(): String? =
        userConsents(FlipboardManager.instance.appContext).usNat?.consent?.gppData?.get(
            "IABUSPrivacy_String"
        )
            ?.let { it as? JsonPrimitive }?.content?.let(RxUtils::normalizeConsentString)

    fun getConsentState(): SignalSubject<String> {
        return consentState
    }

    fun isGdprApplies(): Boolean {
        return campaignApplies(FlipboardManager.instance.appContext, CampaignType.GDPR)
    }

    fun getGdprConsentString(): String? {
        return userConsents(FlipboardManager.instance.appContext).gdpr?.consent?.euconsent
            ?.let(RxUtils::normalizeConsentString)
    }

    /**
     * A disabled campaign counts as satisfied. While retrieval is pending the result is false.
     * After that, it is true when GDPR does not apply or a consent string is stored. For example,
     * if GDPR applies and no string is stored, the result is false.
     */
    fun isGdprConsentSatisfied(): Boolean {
        if (!InternalToolsFragment.isGdprConsentEnabled()) return true
        if (consentStatusRetrieved) return false
        return !isGdprApplies() || getGdprConsentString() != null
    }

    /**
     * Same rules as the GDPR check, applied to the US campaign.
     */
    fun isUsNatConsentSatisfied(): Boolean {
        if (!InternalToolsFragment.isUsnatConsentEnabled()) return true
        if (consentStatusRetrieved) return false
        return !isUsNatApplies() || getUsNatConsentString() != null
    }

    fun isUsNatApplies(): Boolean {
        return campaignApplies(FlipboardManager.instance.appContext, CampaignType.USNAT)
    }

    /**
     * Same path as getCcpaConsentString, but it reads the GPP header string key.
     */
    fun getUsNatConsentString(): String? =
        userConsents(FlipboardManager.instance.appContext).usNat?.consent?.gppData?.get(
            "IABGPP_HDR_GppString"
        )
            ?.let { it as? JsonPrimitive }?.content?.let(RxUtils::normalizeConsentString)

    fun isConsentStatusRetrieved(): Boolean {
        return consentStatusRetrieved
    }

    fun setConsentStatusRetrieved(value: Boolean) {
        consentStatusRetrieved = value
    }


    /**
     * If both campaigns are enabled and apply, the US manager is chosen. If neither applies,
     * nothing is loaded.
     */
    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        if (showingPrivacyManager) {
            log.write("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }

        val campaignType = when {
            InternalToolsFragment.isUsnatConsentEnabled() && isUsNatApplies() -> CampaignType.USNAT
            InternalToolsFragment.isGdprConsentEnabled() && isGdprApplies() -> CampaignType.GDPR
            else -> {
                log.write("[tryShowConsentPrivacyManager] skipping (consent not needed)")
                return
            }
        }

        // Marked before the library is created. The client callbacks clear it when the UI
        // finishes, is dismissed or fails.
        showingPrivacyManager = true
        log.write("[tryShowConsentPrivacyManager] loading privacy manager for ${campaignType.name}")


        // True: the privacy manager sheet can be dismissed by the user.
        val spConsentLib = createConsentLib(activity, true)

        when (campaignType) {
            CampaignType.USNAT -> {
                // The privacy manager id depends on the app variant. Both branches open the
                // manager on the purposes tab.
                val pmId =
                    if (FlipboardManager.instance.isBoxerApp) "1114609" else "1114604"
                spConsentLib.loadPrivacyManager(pmId, PMTab.PURPOSES, CampaignType.USNAT)
            }

            CampaignType.GDPR -> {
                val pmId =
                    if (FlipboardManager.instance.isBoxerApp) "758440" else "758457"
                spConsentLib.loadPrivacyManager(pmId, PMTab.PURPOSES, CampaignType.GDPR)
            }

            else -> return
        }
    }
}

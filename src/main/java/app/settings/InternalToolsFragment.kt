/*
 * Builds an internal tools settings screen in code and provides static readers for the overrides
 * it stores. onCreatePreferences names the shared preferences file and then calls one add…Category
 * method per section. Each of those methods creates a PreferenceCategory, attaches it to the
 * screen, and then attaches its rows to that category. Toggle rows persist values under string
 * keys that the companion functions read back. Action rows do their work in click listeners, and
 * several end with a restart prompt. Opening a debug section from an issue number runs on a
 * coroutine scope that the fragment owns and cancels in onDestroy.
 */
package app.settings

import ui.ViewUtils
import ads.setUpperCaseTitle
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.consent.ConsentManager
import app.di.LocaleOverride
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.ExplorerRowType
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.JsonExplorerActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionPageFactory
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationSender
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlapSettings
import flipboard.service.FlipboardManager
import dialogs.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen is built in code rather than inflated from XML, so adding a row means adding code to
 * one of the add…Category methods. Categories appear in the order onCreatePreferences calls those
 * methods.
 */
class InternalToolsFragment : PreferenceFragmentCompat() {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so a later
     * attempt from the issue dialog can still launch. onDestroy cancels it.
     */
    private val job = SupervisorJob()
    /**
     * Main is only the default dispatcher here. tryOpenDebugSection launches on IO, so UI work
     * inside those children must switch back, as showToastOnMainThread does.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Adds two override lists and a staging toggle, whose stored values the companion's
     * isUsnatConsentEnabled, isGdprConsentEnabled and isStagingConsentEnabled read. It also adds a
     * row that wipes consent data.
     */
    private fun addConsentCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        ListPreference(context).apply {
            key = "pref_key_override_enable_usnat_consent"
            title = "Override enable USNat consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable USNat consent"
            // Labels and values come from the same enum in the same order, so the label at index i
            // pairs with the value at index i. For example, "Force enable" is stored as "1".
            entries = ConsentOverride.entries.map { it.displayName }.toTypedArray()
            entryValues = ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray()
            // The default "0" is NO_OVERRIDE, which matches the companion's fallback of 0 when the
            // key has never been written.
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        // This is the GDPR counterpart of the list above. It differs only in key and titles, and
        // isGdprConsentEnabled reads its value.
        ListPreference(context).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            entries = ConsentOverride.entries.map { it.displayName }.toTypedArray()
            entryValues = ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            // isStagingConsentEnabled reads this key with the same false default, so an unset key
            // means production.
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Clear all consent data"
            // Clears the data first and then offers a restart. Returning true marks the click as
            // handled.
            setOnPreferenceClickListener {
                ConsentManager.clearAllConsentData(context)
                AppRestarter.showRestartDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addFeedsCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        Preference(context).apply {
            title = "Force section template (temporarily)"
            // The summary is computed once, when the row is created. After that, only the picker
            // callback below updates it.
            val template = SectionPageFactory.getForcedTemplate()
            val prettyName = template?.name ?: "(Not forced)"
            summary = prettyName
            setOnPreferenceClickListener {
                // The callback writes whatever the picker reports as the selection straight into
                // the summary.
                SectionPageFactory.showTemplatePicker(context) { selected ->
                    summary = selected
                }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Layout templates"
            // With an intent and no click listener, the preference framework starts this activity
            // when the row is tapped.
            intent = Intent(context, DebugLayoutActivity::class.java)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            setTitle(R.string.json_explorer)
            setOnPreferenceClickListener {
                // The first two arguments are passed as null, and the explorer opens at its
                // ALL_SECTIONS row type.
                JsonExplorerActivity.startExplorer(context, null, null, ExplorerRowType.ALL_SECTIONS)
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        // The display strings are also the stored values, so the persisted value is literally
        // "Phone", "Tablet" or "(Auto-detect)".
        ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
            entryValues = arrayOf("(Auto-detect)", "Phone", "Tablet")
            setDefaultValue("(Auto-detect)")
            // The change listener runs before the new value is persisted, so the stored string is
            // still the old one. Picking "Phone" while "Phone" is stored shows no dialog.
            // Returning true lets the value be saved either way.
            setOnPreferenceChangeListener { _, value ->
                val preferences = AppPreferences.getPreferences()
                if (value != preferences.getString("pref_app_mode_override", null)) {
                    AppRestarter.showRestartDialog(context, "Application Mode Changed")
                }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"
            // The exception is thrown from a click listener on the main thread and nothing here
            // catches it.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                throw RuntimeException("Test crash")
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"
            // Every toggle prompts a restart without comparing old and new values. Returning true
            // persists the new state.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Dialog Viewer"
            // Only a fragment class name is set and there is no click listener, so opening is left
            // to the preference framework's fragment handling.
            fragment = DialogViewerFragment::class.java.name
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Jira Selected Section attachment viewer"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Holds the last number typed, which tryOpenDebugSection saves. It is an empty
                // string when nothing has been saved yet.
                val defaultJiraNumber = AppPreferences.getPreferences().getString("pref_default_jira_number", "")

                // The view is inflated with no parent because the dialog becomes its container
                // through setView below.
                val alshDialogView = View.inflate(context, R.layout.dialog_edit_text, null)
                val editText = alshDialogView.findViewById<EditText>(R.id.dialog_edit_text_input).apply {
                    // Sets a numeric keyboard. The buttons trim the text before using it.
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(defaultJiraNumber)
                }

                // The two open buttons differ only in the carousel flag passed to
                // tryOpenDebugSection. Cancel has a null listener, so it just dismisses.
                var dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter Jira number")
                    .setView(alshDialogView)
                    .setPositiveButton("Open") { dialog, _ ->
                        tryOpenDebugSection(editText.text.toString().trim(), false)
                    }
                    .setNeutralButton("Open in HomeCarousel") { dialog, _ ->
                        tryOpenDebugSection(editText.text.toString().trim(), true)
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .create()

                // The soft input mode is set before show() so the keyboard opens together with the
                // dialog.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.show()

                // These run after show() so the field is on screen. Selecting all lets typing
                // replace the remembered number instead of appending to it.
                editText.requestFocus()
                editText.selectAll()


                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addLocalizationCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        Preference(context).apply {
            title = "Locale Override"
            // This is reused for the initial summary and after each pick. It shows the override,
            // or the system locale with a note when no override is set.
            fun currentLocaleSummary(): String = LocaleOverride.currentLocaleOverride ?: "${LocaleOverride.getSystemLocale()} (following system locale)"
            summary = currentLocaleSummary()
            setOnPreferenceClickListener {
                // The locale is captured before the picker opens so the callback can tell a real
                // change from re-picking the same locale. Only a real change prompts a restart.
                val startLocale = LocaleOverride.getCurrentLocale()
                LocaleOverride.showLocalePicker(context) {
                    summary = currentLocaleSummary()
                    if (LocaleOverride.getCurrentLocale() != startLocale) {
                        AppRestarter.showRestartDialog(context, "Locale changed")
                    }
                }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    /**
     * Every row in this category builds a NotificationMessage addressed to the current user's uid
     * and hands it to NotificationSender. The rows differ in group type, usage_event_type, and
     * whether they set actionURL, magazine or title.
     */
    private fun addPushNotificationCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        Preference(context).apply {
            title = "Mock push notification (addedpost)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // No actionURL is set for this variant, unlike the comment variants below.
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Mock push notification (commentedyourpost)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody commented on your flip in Some Magazine"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedYourPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedyourpost"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Mock push notification (commentedpostyoucommented)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody also commented on your flip in Some Magazine"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedPostYouCommented"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedpostyoucommented"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            // This variant has no group. Instead it sets a title, a small image and an actionURL
            // that points into a section.
            title = "Mock push notification story"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    title = "Ukraine Crisis"
                    alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                    smallImage = "https://ic-cdn.images.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
                    actionURL =
                        "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
                    usage_event_type = "fl.soc.addedpost"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            // The group here has an actor but no magazine.
            title = "Mock push notification (activitypubMention)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody mentioned you in a post"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "activitypubMention"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubmention"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Mock push notification (activitypubDirectReply)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Someone replied to your story in \"Test Magazine.\""
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "activitypubDirectReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubdirectreply"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            // Like the mention row, this group has no magazine.
            title = "Mock push notification (activitypubThreadReply)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NotificationSender.sendNotification(context, NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody replied in a thread to your story"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "activitypubThreadReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.images.example/uploads/avatar/7e211185df7384dc5032a1b22b634616c56c1238.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubthreadreply"
                })
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addServerCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        Preference(context).apply {
            title = "Flap base URL"
            // The summary is read once, when the row is created. The dialog callback refreshes it
            // and always prompts a restart, without comparing against the old URL.
            summary = FlapSettings.flapBaseUrl()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                FlapSettings.showBaseUrlDialog(context) {
                    summary = FlapSettings.flapBaseUrl()
                    AppRestarter.showRestartDialog(context, "Flap base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        SwitchPreferenceCompat(context).apply {
            // isServerTracingForced reads this key with the same false default.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Request Logs"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The fragment's own startActivity is used here. The title, the number and the
                // "settings" string are passed to createIntent as they stand.
                startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    /**
     * Callers run on IO, so this hops to Main for the toast. A null message shows nothing.
     * requireContext throws if the fragment is no longer attached.
     */
    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            message?.let {
                ViewUtils.showToast(requireContext(), it)
            }
        }
    }

    /**
     * Shows a progress dialog and remembers the number. It then fetches the issue on IO and looks
     * for the attachment named SELECTED_SECTION_FILENAME. Every path ends with the dialog
     * dismissed, either here or in tryOpenDebugSectionWithJsonUrl.
     */
    private fun tryOpenDebugSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        // Created and shown on the calling thread, before any background work starts.
        val progressDialog = ProgressDialog(requireActivity(), "Just wait ⏳")
        progressDialog.show()
        // The number is saved before the fetch, so the next dialog prefills it even when the fetch
        // fails.
        AppPreferences.getPreferences().run { edit().putString("pref_default_jira_number", jiraNumberInput).apply() }
        // Overrides the scope's Main dispatcher so the network calls stay off the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                val issue  = FlipboardManager.instance.jiraClient.repository.fetchIssue(jiraNumberInput)

                // Takes the first attachment whose filename matches. A null attachment list, no
                // match, or a null jsonUrl all fall through to the run branch.
                issue.fields.attachments?.find { it.filename == SELECTED_SECTION_FILENAME }?.jsonUrl?.let { selectedSectionJsonUrl ->
                    tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl, jiraNumberInput, progressDialog, isInHomeCarousel)
                } ?: run {
                    // The user sees a toast because the issue loaded but has no usable section
                    // attachment.
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    progressDialog.dismiss()
                }
            } catch (throwable: Throwable) {
                // This is the catch-all for the issue fetch. When the throwable has no message, no
                // toast appears, but the dialog is still dismissed.
                showToastOnMainThread(throwable.message)

                progressDialog.dismiss()
            }
        }
    }

    /**
     * Runs inside the caller's IO coroutine and takes over responsibility for dismissing the
     * progress dialog passed as dialog.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl: String, jiraNumberInput: String, dialog: Dialog, isInHomeCarousel: Boolean) {
        try {
            // Fetches and parses the section from the attachment's URL.
            val flintSection =
                FlipboardManager.instance.jiraClient.repository.fetchSelectedSection(selectedSectionJsonUrl)

            // The section id embeds the typed number, so "1234" becomes
            // "flipboard/synthetic/debug_section_1234". A missing title falls back to the literal
            // text below.
            val sectionNavigator = SectionLinkNavigator.createDebugSection(
                "flipboard/synthetic/debug_section_$jiraNumberInput",
                flintSection.tocSection.feedType,
                flintSection.tocSection.title ?: "This section didn't have a title",
                flintSection.sidebar,
                flintSection.items,
            )
            // Opens the section, passing the carousel choice as the "mock_home_carousel" extra on
            // the launch intent.
            sectionNavigator.open(requireContext(), "internalToolsFragment") {
                putExtra("mock_home_carousel", isInHomeCarousel)
            }
            // On success the progress dialog closes only after open returns. The catch below
            // closes it on failure.
            dialog.dismiss()
        } catch (throwable: Throwable) {
            // Reports failures from either the fetch or the open. A null message skips the toast.
            showToastOnMainThread(throwable.message)
            dialog.dismiss()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name is set before the screen is created and rows are added, so keyed rows read
        // and write this file. The companion reads the same keys through
        // AppPreferences.getPreferences().
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // The call order here is the on-screen category order.
        addServerCategory(context, screen)
        addLocalizationCategory(context, screen)
        addGeneralCategory(context, screen)
        addFeedsCategory(context, screen)
        addPushNotificationCategory(context, screen)
        addConsentCategory(context, screen)

        // Assigning the screen is what makes the built hierarchy appear.
        preferenceScreen = screen
    }

    override fun onDestroy() {
        // Cancelling the job stops any fetch that tryOpenDebugSection still has running before the
        // fragment is torn down.
        job.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * An attachment is chosen only when its filename equals this string exactly.
         */
        private const val SELECTED_SECTION_FILENAME = "selectedSection.json"

        /**
         * @return [Boolean] true if we should enable the staging consent environment
         */
        fun isStagingConsentEnabled() = AppPreferences.getPreferences()
            .getBoolean("pref_key_use_consent_staging_environment", false)

        /**
         * @return [Boolean] true if we should enable the GDPR consent dialog
         */
        fun isGdprConsentEnabled(): Boolean {
            // A missing key gives 0, which is NO_OVERRIDE. For example, a stored "2" is
            // FORCE_DISABLE and returns false. Values written by this screen's list are always
            // ordinal strings, so toInt parses them.
            val consentState = AppPreferences.getPreferences().getString("pref_key_override_enable_gdpr_consent", null)?.toInt() ?: 0

            // NO_OVERRIDE falls to the else branch, which returns the inverse of the server-side
            // disable flag.
            return when (consentState) {
                ConsentOverride.FORCE_ENABLE.ordinal -> true
                ConsentOverride.FORCE_DISABLE.ordinal -> false
                else -> !AppSettings.getInstance().disableConsentGDPR
            }
        }

        /**
         * @return [Boolean] true if we should always enable server tracing
         */
        fun isServerTracingForced() = AppPreferences.getPreferences().getBoolean("force_enable_server_tracing", false)

        /**
         * @return [Boolean] true if we should enable the USNat consent dialog
         */
        fun isUsnatConsentEnabled(): Boolean {
            // Same logic as isGdprConsentEnabled, but it uses the USNat key and the CCPA disable
            // flag when there is no override.
            val consentState = AppPreferences.getPreferences().getString("pref_key_override_enable_usnat_consent", null)?.toInt() ?: 0
            return when (consentState) {
                ConsentOverride.FORCE_ENABLE.ordinal -> true
                ConsentOverride.FORCE_DISABLE.ordinal -> false
                else -> !AppSettings.getInstance().disableConsentCCPA
            }
        }

        /**
         * Ordinals are stored as strings and compared by the companion functions. Reordering or
         * inserting constants silently changes the meaning of values already saved on devices.
         */
        private enum class ConsentOverride(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable"),
        }
    }
}

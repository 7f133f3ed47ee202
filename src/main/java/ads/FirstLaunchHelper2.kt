/*
 * Builds a new user's first set of sections and, once their content has loaded, moves the user to
 * the main tiles screen. startFirstLaunch runs on the caller's thread. If the device is offline,
 * it shows an error dialog and stops. Otherwise it shows the loading dialog and hands the rest to
 * an IO task. setupSections merges the user's picks with the config defaults, adds the resulting
 * sections to the current user, and passes every section the user now has to
 * applySelectedSections. That method starts an update watched by FirstLaunchObserver, which ends
 * the launch or shows a failure dialog on the main thread.
 */
package ads

import dialogs.DialogBuilder
import android.content.Intent
import app.launch.LaunchFlow
import dialogs.ErrorDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import util.ResultObserver

object FirstLaunchHelper2 {
    var inProgress = false

    @JvmStatic
    var firstLaunchDone = false

    private class FirstLaunchObserver(private val activity: FlipboardActivity) :
        ResultObserver<Section, Section.SectionMessage, Any> {
        private var error: Exception? = null
        private var completed = false
        private var suppressed = false

        override fun onResult(
            observable: Section,
            message: Section.SectionMessage,
            arg: Any?
        ) {
            when (message) {
                Section.SectionMessage.IN_PROGRESS -> {
                    // A true arg means the update is still running, so only the false arg marking
                    // its end goes on to the result handling.
                    if (arg as Boolean) return // Still in progress
                    
                    // Update complete
                    observable.removeListener(this)
                    // Once a completion with items has been seen, later completion messages are
                    // ignored; a completion without items leaves completed false, so a later
                    // completion is judged again.
                    if (completed) return
                    completed = observable.hasItems()
                    
                    if (!suppressed) {
                        if (completed) {
                            // The update was started from an IO task, so the UI work in either
                            // outcome is posted to the main thread.
                            FlipboardManager.instance.runOnMainThread {
                                finishFirstLaunch()
                            }
                        } else {
                            FlipboardManager.instance.runOnMainThread {
                                showFailureDialog()
                            }
                        }
                    }
                }
                Section.SectionMessage.EXCEPTION -> {
                    // Only the first reported exception is kept; later ones do not overwrite it.
                    if (error == null) {
                        error = arg as Exception
                    }
                }
                else -> {
                    // Other messages not handled
                }
            }
        }

        private fun showFailureDialog() {
            // The "building" spinner goes, so the failure is what shows and the user can try again.
            activity.hideLoading()
            val builder = DialogBuilder(activity)
            builder.setTitle(R.string.first_launch_failed_title)
            builder.setMessage(R.string.please_try_again_later)
            builder.setPositiveButton(R.string.ok_button, null)
            builder.setNeutralButton(R.string.help_button) { _, _ ->
                onHelpClicked()
            }
            activity.showDialog(builder.create())
        }

        private fun onHelpClicked() {
            HelpshiftManager.showFaqs(activity)
        }

        private fun finishFirstLaunch() {
            val instance = FlipboardManager.instance
            instance.markFirstLaunchDone()
            val intent = TabletTocActivity.createIntent(
                activity, "firstlaunch", TabletTocActivity.OpenAction.OPEN_TILES_PAGE
            )
            // NEW_TASK with CLEAR_TASK replaces the whole task, so pressing Back on the tiles page
            // cannot return to the first-launch screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.finish()
            activity.startActivity(intent)

            // This activation block runs only when no other launch is marked in progress and none
            // has finished since setupSections last reset the flag. It tracks the activation, then
            // clears the backgrounded flag, the chosen first-run sections and the stored redirect
            // preference.
            if (!inProgress && !firstLaunchDone) {
                firstLaunchDone = true
                SignInManager.trackActivation("firstlaunch")
                instance.wasBackgrounded = false
                instance.firstRunSections.clear()
                AppPreferences.getPreferences().edit().remove("key_playstore_flipit_redirect").apply()
            }
            inProgress = false
        }
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        val instance = FlipboardManager.instance
        if (!instance.networkService.isConnected()) {
            val errorBuilder = ErrorDialogBuilder()
            errorBuilder.setTitle(R.string.first_launch_failed_title)
            errorBuilder.setMessage(flipboardActivity.getString(
                R.string.fl_account_login_failed_offline_message
            ))
            errorBuilder.setPositiveButton(R.string.ok_button)
            errorBuilder.show(flipboardActivity.supportFragmentManager, "error")
            return
        }

        // The loading dialog is hidden again by showFailureDialog; on success the activity
        // finishes instead.
        flipboardActivity.loadingDialog.setMessage(R.string.building_your_flipboard).show()
        
        AppPreferences.getPreferences().edit().putBoolean("fresh_user", true).apply()
        // Section building and the network update are kept off the caller's thread; the observer
        // posts its UI work back to the main thread.
        instance.scheduleOnIo {
            runFirstLaunch(flipboardActivity)
        }
    }

    private fun runFirstLaunch(flipboardActivity: FlipboardActivity) {
        setupSections(
            flipboardActivity,
            LaunchFlow.firstLaunchConfig,
            FlipboardManager.instance.firstRunSections
        )
    }

    private fun setupSections(
        flipboardActivity: FlipboardActivity,
        configFirstLaunch: ConfigFirstLaunch?,
        selectedSections: Set<FirstRunSection>
    ) {
        firstLaunchDone = false

        val combinedSelections = mutableListOf<FirstRunSection>()
        combinedSelections.addAll(selectedSections)

        // Default sections selection
        val isTablet = FlipboardManager.instance.isTablet
        // On a phone, TopicPickerDefaultSections is used when the config provides it; tablets
        // always use DefaultSections; a null config gives no defaults.
        val defaultSections = when {
            !isTablet && configFirstLaunch?.TopicPickerDefaultSections != null -> 
                configFirstLaunch.TopicPickerDefaultSections!!
            else -> configFirstLaunch?.DefaultSections ?: emptyList()
        }

        // Known services are inserted one after another from position 2 on
        var insertIndex = 2
        // With picks [A, B, C] and defaults [K1 known, X, K2 known], K1 goes in at index 2 ([A, B,
        // K1, C]), X is appended, and K2 goes in at index 3, giving [A, B, K1, K2, C, X]. With a
        // single pick, the index is clamped to the list size.
        for (defaultSection in defaultSections) {
            if (FlipboardManager.instance.isKnownService(defaultSection.remoteid)) {
                val insertPosition = if (insertIndex <= combinedSelections.size) insertIndex else combinedSelections.size
                combinedSelections.add(insertPosition, defaultSection)
                insertIndex++
            } else {
                combinedSelections.add(defaultSection)
            }
        }

        // Keep only sections that are not known services
        val accountServices = combinedSelections.filterNot { 
            FlipboardManager.instance.isKnownService(it.remoteid) 
        }

        val sections = accountServices.map { 
            Section(it, it.title) 
        }

        // Add sections to user account
        for ((index, section) in sections.withIndex()) {
            // Only the last addSection call notifies, so listeners react once for the whole batch;
            // with no sections, addSection is never called.
            val shouldNotify = index == sections.size - 1
            FlipboardManager.instance.currentUser.addSection(
                section, -1, true, shouldNotify, "firstlaunch", null, null
            )
        }

        // All sections of the current user
        val completeSections = FlipboardManager.instance.currentUser.sections
        applySelectedSections(flipboardActivity, completeSections)
    }

    private fun applySelectedSections(
        flipboardActivity: FlipboardActivity,
        selectedSections: List<Section>
    ) {
        selectedSections.forEach { it.isSelected = true }
        val instance = FlipboardManager.instance
        instance.currentUser.reloadSections()
        val selectedForUpdate = mutableListOf<Section>()
        selectedForUpdate.add(instance.currentUser.tocSection)
        // The update covers the TOC section plus at most the first two sections, while the remote
        // ids of all the sections are passed along with it.
        selectedSections.take(2).let(selectedForUpdate::addAll)
        val remoteIds = selectedSections.map(Section::remoteId)
        SectionActions.updateSections(
            selectedForUpdate, true, false, -1, remoteIds, emptyMap(),
            FirstLaunchObserver(flipboardActivity)
        )
    }
}

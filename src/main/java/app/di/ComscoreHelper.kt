package app.di

import android.content.Context
import android.util.Log
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.util.Logger

/*
 * Helper to start Comscore library with tracking user login at any stage of application lifecycle.
 */

object ComscoreHelper {

    private val LOG: Logger = Logger.create("ComscoreHelper")

    /** The publisher id, from the app's settings (empty: none given, Comscore is not started). */
    val publisherId: String
        get() = AppPreferences.sharedPreferences().getString("comscore_publisher_id", null).orEmpty()

    /*
     * Starts Comscore library at application startup stage.
     */
    fun start(context: Context) {
        if (LOG.isEnabled) {
            Log.d(if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name, "Start Comscore library")
        }

        val publisherConfiguration = PublisherConfiguration.Builder()
            .publisherId(publisherId)
            .persistentLabels(mapOf(
                "cs_fpid" to FlipboardManager.instance.currentUser.uid,
                "cs_fpit" to if (FlipboardManager.instance.currentUser.isAnonymous) {
                    "lo"
                } else {
                    "li"
                },
                "cs_fpdm" to "*null",
                "cs_fpdt" to "*null"
            ))
            .build()
        // The publisher configuration must be added before start so the persistent labels apply
        // from the first event.
        Analytics.getConfiguration().addClient(publisherConfiguration)
        Analytics.start(context)
    }

    /*
     * Updates the user labels for the Comscore library.
     */
    fun onUserUpdated(userId: String, isLoggedIn: Boolean) {
        if (LOG.isEnabled) {
            Log.d(
                if (LOG === Logger.main) Logger.tag else Logger.tag + ": " + LOG.name,
                "User updated, userId: $userId, isLoggedIn: $isLoggedIn"
            )
        }

        val config = Analytics.getConfiguration()
        // This looks up the configuration by the same publisher id used in start, so start must
        // run before any user update.
        val publisherConfiguration = config
            .getPublisherConfiguration(publisherId)
        publisherConfiguration.setPersistentLabel(
            "cs_fpid",
            userId
        )
        publisherConfiguration.setPersistentLabel(
            "cs_fpit",
            if (isLoggedIn) {
                "li"
            } else {
                "lo"
            }
        )

        // The labels have only been changed in place at this point. This call emits an event
        // without any user-visible action.
        Analytics.notifyHiddenEvent()
    }
}

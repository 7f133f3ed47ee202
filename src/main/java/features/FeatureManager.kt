package features

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import user.UserRepository

/**
 * The features turned on for the current user, and the user they are for. A feature is on when
 * the feature preferences say so, else when its default (from the app's defaults) is on; a feature
 * with neither is off. It is also the app's [UserRepository]: the user's id comes from the
 * [FlipboardManager], and [syncUser] refreshes the user's account.
 */
class FeatureManager(
    private val featurePreferences: SharedPreferences,
    private val defaults: Map<String, Boolean>,
    private val syncUser: () -> Unit,
) : UserRepository {

    fun isEnabled(feature: String): Boolean =
        featurePreferences.getBoolean(feature, defaults[feature] ?: false)

    fun setEnabled(feature: String, enabled: Boolean) {
        featurePreferences.edit().putBoolean(feature, enabled).apply()
    }

    /** Back to the default for [feature]. */
    fun reset(feature: String) {
        featurePreferences.edit().remove(feature).apply()
    }

    /** The names of the features that are on, in no particular order. */
    fun enabledFeatures(): Set<String> {
        val stored = featurePreferences.all.keys
        return (defaults.keys + stored).filterTo(HashSet()) { isEnabled(it) }
    }

    override fun currentUserId(): String? = FlipboardManager.instance.currentUser.uid

    /** The sync is started on the main thread; its outcome is not awaited. */
    override suspend fun syncCurrentUser() {
        withContext(Dispatchers.Main) { syncUser() }
    }
}

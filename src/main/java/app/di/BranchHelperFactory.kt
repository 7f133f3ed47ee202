package app.di

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchRepository
import model.BranchReferralProperties
import model.BranchSessionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import android.content.Intent
import util.VersionComparator

/**
 * Factory responsible for creating appropriate [BranchProvider] based on app version.
 */
class BranchHelperFactory {

    fun createBranchHelper(
        branchHelper: BranchHelper,
        sharedPrefs: SharedPreferences
    ): BranchProvider {
        // Branch is disabled when the app version is below the configured minimum version.
        val disableBranchVersion = sharedPrefs.getString("pref_key_config_string_enable_branch_sdk_min_app_version", null)
        // Branch is disabled only when a minimum version is configured and "4.3.28" is below it.
        // With no configured value, the real repository is always used.
        val minVerSupported = disableBranchVersion != null && !VersionComparator.isAtLeast("4.3.28", disableBranchVersion)
        val branchProvider = if (minVerSupported) {
            DisabledBranchSession()
        } else {
            BranchRepository(branchHelper)
        }
        return branchProvider
    }

    /**
     * No-op [BranchProvider] used when the app version is below the configured minimum version.
     */
    private class DisabledBranchSession : BranchProvider {
        /**
         * This is never reassigned, so isFirstLaunchViaBranch always returns false.
         */
        private var isInitialized: Boolean = false

        override fun isFirstLaunchViaBranch() = isInitialized

        override suspend fun getBranchDeepLink(context: Context, branchProperties: BranchReferralProperties): Flow<Intent> {
            return emptyFlow()
        }

        override fun getReferringParams(context: Context): Nothing? {
            return null
        }

        override fun handleDeepLinkLaunch(activity: Activity, onSessionInitialized: (BranchSessionResult?) -> Unit) {
            // The callback is still invoked, with null, so callers waiting on session setup do not
            // hang.
            return onSessionInitialized(null)
        }
    }
}

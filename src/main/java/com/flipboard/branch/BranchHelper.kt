package com.flipboard.branch

import model.BranchReferralProperties

import android.content.Context
import android.content.Intent

/**
 * Helper methods to facilitate the creation of Intents based on passed in Branch data.
 */
interface BranchHelper {

    /**
     * Generate an Intent that will open a specific section when invoked.
     *
     * @param context parent context
     * @param sectionIdToOpen section ID to deeplink into
     * @return Intent to open a deeplinked section
     */
    fun buildSectionIntent(context: Context, sectionIdToOpen: String?): Intent

    /**
     * Open a `remoteId` taken from referring params data.
     *
     * @param remoteId remote ID of the item to open
     * @param referringLink link that referred to the item
     */
    fun openRemoteLink(remoteId: String, referringLink: String)

    /**
     * Generate a deep link Intent to open the given [branchUrl].
     *
     * @param context parent context
     * @param branchUrl Branch's deep link generated from [BranchProvider.getBranchDeepLink]
     * @param properties properties that were passed to Branch when the URL was generated
     * @return the deep link Intent
     */
    fun buildDeepLinkIntent(
        context: Context,
        branchUrl: String,
        properties: BranchReferralProperties
    ): Intent

    /**
     * Returns true if Branch is enabled in this app build.
     */
    fun isEnabled(): Boolean
}

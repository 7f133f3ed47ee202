package com.flipboard.branch

import kotlinx.coroutines.flow.Flow

import model.BranchReferralProperties
import model.BranchSessionResult

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Callers should check isFirstLaunchViaBranch only after the handleDeepLinkLaunch callback has
 * run. getBranchDeepLink returns a Flow of Intents rather than a single Intent.
 */
interface BranchProvider {

    /**
     * Returns Branch's latest referring params mapped to [BranchReferralProperties], or null
     * if there are none or they can't be parsed.
     */
    fun getReferringParams(context: Context): BranchReferralProperties?

    /**
     * Initializes the Branch session for [activity]. After this call has been completed,
     * you can use [isFirstLaunchViaBranch] to check if the app was launched via Branch.
     */
    fun handleDeepLinkLaunch(
        activity: Activity,
        onSessionInitialized: (BranchSessionResult?) -> Unit
    )

    /**
     * Create a Branch deeplink and map it to an Intent.
     */
    suspend fun getBranchDeepLink(
        context: Context,
        properties: BranchReferralProperties
    ): Flow<Intent>

    /**
     * If this is set to `true`, this means we've launched the app via Branch and this is
     * our first launch.
     */
    fun isFirstLaunchViaBranch(): Boolean
}

/*
 * Implements BranchProvider: it reads the latest referring params, handles an app launch through a
 * Branch deep link, and produces share links as intents. Referral JSON objects are turned back
 * into strings, decoded into BranchProperties and mapped to BranchReferralProperties or
 * BranchSessionResult, and data that can't be decoded counts as absent. The only mutable state is
 * openedFirstLaunchViaBranch. It is written inside the handleDeepLinkLaunch callback and read by
 * isFirstLaunchViaBranch, so that read means something only after the session callback has run.
 * BranchHelper is used to check enablement, open remote links and build the final intents.
 */
package com.flipboard.branch

import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map

import flipboard.util.Logger

import model.BranchReferralProperties
import model.BranchSessionResult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.flipboard.data.models.BranchProperties

import gb.a_2

import ib.c_2
import ib.f_2

import javax.inject.Inject

import jsonformat.defaultJson

import kotlinx.serialization.decodeFromString

class BranchRepository @Inject constructor(private val branchHelper: BranchHelper) :
    BranchProvider {

    companion object {
        /**
         * Every debug log below uses this tag and is written only when Logger.isDebugEnabled() is
         * true.
         */
        private val logger = Logger("branch")
    }

    /**
     * If this is set to `true`, this means we've launched the app via Branch and this is
     * our first launch.
     */
    private var openedFirstLaunchViaBranch = false

    init {
        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "[constructor] BranchRepository created")
        }
        c_2.x(true)
    }

    /**
     * Returns false until an error-free session callback sets the flag. After that it reflects the
     * most recent such callback.
     */
    override fun isFirstLaunchViaBranch(): Boolean = openedFirstLaunchViaBranch

    private fun setFirstLaunchViaBranch(value: Boolean) {
        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "<openedFirstLaunchViaBranch> set to: ($value)")
        }
        openedFirstLaunchViaBranch = value
    }

    override fun getReferringParams(context: Context): BranchReferralProperties? {

        // A null result here skips decoding, so the method returns null.
        val referringParams = c_2.G(context.applicationContext)
            .N()

        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "[getReferringParams] latest referring params: $referringParams")
        }

        // Params that can't be parsed are treated as missing
        val properties = referringParams?.let { jsonObject ->
            try {
                // SerializationException extends IllegalArgumentException, so malformed JSON or
                // JSON that doesn't match BranchProperties ends in this catch and gives null
                // instead of throwing.
                defaultJson.decodeFromString<BranchProperties>(jsonObject.toString())
            } catch (e: IllegalArgumentException) {
                null
            }
        }?.let(BranchReferralProperties::from)

        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "[getReferringParams] properties: $properties")
        }

        return properties
    }

    override fun handleDeepLinkLaunch(
        activity: Activity,
        onSessionInitialized: (BranchSessionResult?) -> Unit
    ) {
        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "[handleDeepLinkLaunch] handling app launch via Branch deep link")
        }

        c_2.G(activity.applicationContext)

        // The callback gets referringParams and error. When error is non-null, properties stays
        // null and the first-launch flag keeps its previous value.
        c_2.l0(activity)
            .d { referringParams, error ->
                var properties: BranchSessionResult? = null
                if (error == null) {
                    if (Logger.isDebugEnabled()) {
                        Log.d(logger.tag, "[handleDeepLinkLaunch] referringParams: $referringParams")
                    }

                    properties = referringParams?.let { jsonObject ->
                        try {
                            defaultJson.decodeFromString<BranchProperties>(jsonObject.toString())
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }?.let(BranchSessionResult::from)

                    if (Logger.isDebugEnabled()) {
                        Log.d(logger.tag, "[handleDeepLinkLaunch] properties: $properties")
                    }

                    // True only if we launched via Branch, this is our first session and
                    // Branch is enabled.
                    setFirstLaunchViaBranch(properties?.isFirstSession ?: false && branchHelper.isEnabled())

                    // Opens a remote link only when decoding succeeded. For example, unparseable
                    // params give null properties, so nothing is opened and the flag is set to
                    // false.
                    properties?.let {
                        branchHelper.openRemoteLink(it.remoteId, it.referringLink)
                    }

                } else if (Logger.isDebugEnabled()) {
                    Log.d(logger.tag, "[handleDeepLinkLaunch] error: $error")
                }

                // Runs on both the success path and the error path, so the caller is always handed
                // a result, possibly null.
                onSessionInitialized(properties)
            }
            .e(activity.intent.data)
            .b()
    }

    /**
     * The returned callbackFlow is cold. A new link is requested only when the flow is collected,
     * and each collection requests its own link.
     */
    override suspend fun getBranchDeepLink(
        context: Context,
        properties: BranchReferralProperties
    ): Flow<Intent> {
        if (Logger.isDebugEnabled()) {
            Log.d(logger.tag, "[getBranchDeepLink] generating new deep link")
        }

        c_2.G(context.applicationContext)

        val callbackFlow = callbackFlow<String?> {
            // Link properties are built inside the producer, so they are rebuilt for each
            // collection.
            val linkProperties = properties.toLinkProperties()
            if (Logger.isDebugEnabled()) {
                Log.d(logger.tag, "[getBranchDeepLink] linkProperties: ${linkProperties.e()}")
            }
            a_2().a(context, linkProperties) { url, error ->
                handleShortUrlResult(url, error)
            }
            // Keeps the producer suspended until handleShortUrlResult closes the channel. Without
            // it, the flow would finish before the URL callback could send anything.
            awaitClose {}
        }

        // Each emitted URL becomes an intent built with the same properties that were used to
        // generate the link.
        return callbackFlow.map { link ->
            branchHelper.buildDeepLinkIntent(context, link!!, properties)
        }
    }

    /**
     * Receives the URL callback's result. A null URL cancels the producer with the error's
     * message. Otherwise the URL is sent downstream, and any send failure is only logged.
     */
    private fun ProducerScope<String?>.handleShortUrlResult(url: String?, error: f_2?) {
        if (url == null) {
            if (Logger.isDebugEnabled()) {
                Log.d(logger.tag, "[getBranchDeepLink] no URL when generating short URL: ${error?.a()}")
            }
            cancel("There was an error creating a branch deeplink: ${error?.a()}")
        }
        trySendBlocking(url)
            .also { channelResult ->
                channelResult.onFailure { throwable ->
                    if (throwable != null) {
                        if (Logger.isDebugEnabled()) {
                            Log.d(logger.tag, "[getBranchDeepLink] error generating short URL", throwable)
                        }
                    }
                }
            }
        // Closing the channel releases awaitClose, so collectors see a single intent and then the
        // flow completes.
        channel.close()
    }
}

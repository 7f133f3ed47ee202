/*
 * Decides whether a pre-roll video ad should be fetched before a feed item's video plays and, when
 * it should, fetches a Flint ad and turns it into an IMA ad tag URI. State in this singleton is
 * written by onAdEvent, onVideoChanged and the lifecycle listener attached by
 * subscribeToForeground, and tryToLoadAd reads it to pick a PrerollReason. That choice is passed
 * to loadPrerollAd, which either emits it at once or queries Flint, validates the result, takes
 * its first ad and builds the tag. A failed query falls back to a tag built without an ad, and the
 * emitter is then completed.
 */
package flipboard.service

import Ab.d_2
import ads.reporting.AdTrackingHelper
import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdEvent
import util.AppLifecycle
import util.RxUtils
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImaAdTagHelper
import flipboard.util.Logger
import java.util.concurrent.TimeUnit
import media.MediaContentExtractor
import pb.l_2
import pb.m_2
import io.reactivex.rxjava3.disposables.Disposable
import ads.CrashReporter
import rx.EmptyConsumer
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

object PrerollAdManager {
    @JvmStatic
    val logger = Logger.create("preroll_video_ad_manager")

    /**
     * Set only by a STARTED event and cleared by onVideoChanged during an ad or by
     * ForegroundListener; while false, tryToLoadAd fetches without the frequency cap or the dice
     * roll.
     */
    private var adPlayed: Boolean = false
    /**
     * Holds the isPlayingAd value from the latest onAdEvent call; onVideoChanged reads it to tell
     * whether the switch cut an ad short.
     */
    private var isPlayingAd: Boolean = false
    /**
     * Non-null while a Flint query started by loadPrerollAd is held, and during that time
     * tryToLoadAd answers pre_roll_fetch_in_progress; clearInFlightRequest resets it from the
     * chain's z step.
     */
    private var inFlightAdRequest: Disposable? = null
    private var initialized: Boolean = false
    /**
     * Stays 0 until the first STARTED event, but the pacing check is only reached once adPlayed is
     * true, and that happens only after this has been set.
     */
    private var lastAdStartMillis: Long = 0

    /**
     * Clears adPlayed on every BackgroundMessage, so the next tryToLoadAd after that takes the
     * first_video branch.
     */
    private class ForegroundListener : Consumer<AppLifecycle.LifecycleMessage> {
        override fun accept(lifecycleMessage: AppLifecycle.LifecycleMessage) {
            if (lifecycleMessage is AppLifecycle.LifecycleMessage.BackgroundMessage) {
                if (PrerollAdManager.logger.isEnabled) {
                    Log.d(if (PrerollAdManager.logger === Logger.main) Logger.tag else Logger.tag + ": " + PrerollAdManager.logger.name, "app foregrounded")
                }
                adPlayed = false
            }
        }

        companion object {
            val instance = ForegroundListener()
        }
    }

    /**
     * Assumes AdsResultValidator ran earlier in the chain and threw for a result without ads, so
     * ads holds at least one entry here.
     */
    private class FirstAdExtractor : Function<FlintObject, Ad> {
        override fun apply(result: FlintObject): Ad {
            return result.ads!!.get(0)
        }

        companion object {
            val instance = FirstAdExtractor()
        }
    }

    /**
     * Turns a Flint response with no ads into an exception, so the throwable lambda in
     * loadPrerollAd builds the fallback tag instead of FirstAdExtractor reading an empty list.
     */
    private class AdsResultValidator : Consumer<FlintObject> {
        override fun accept(result: FlintObject) {
            if (!RxUtils.hasItems(result.ads)) {
                throw IllegalStateException("No ads in result object")
            }
        }

        companion object {
            val instance = AdsResultValidator()
        }
    }

    /**
     * Guarded by initialized, so repeat calls return before attaching ForegroundListener a second
     * time.
     */
    fun subscribeToForeground() {
        if (this.initialized) {
            return
        }
        AppLifecycle.events().E(ForegroundListener.instance).s0()
        this.initialized = true
    }

    /**
     * isPlayingAd is stored on every event, including AD_PROGRESS, which is the one type that
     * skips logging.
     */
    fun onAdEvent(event: AdEvent, isPlayingAd: Boolean) {
        this.isPlayingAd = isPlayingAd
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "ad event: ${event.type.name}")
            }
            var adData = event.adData
            if (adData != null && logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "ad event log: $adData")
            }
        }
        // Starting an ad both resets the pacing clock and marks that an ad has played, which moves
        // later tryToLoadAd calls onto the frequency-cap and dice checks.
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdStartMillis = System.currentTimeMillis()
            adPlayed = true
        }
    }

    /**
     * Only when an ad was playing does the switch clear adPlayed, so the next tryToLoadAd fetches
     * under first_video unless an earlier check skips it.
     */
    fun onVideoChanged() {
        if (isPlayingAd) {
            isPlayingAd = false
            adPlayed = false
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "video changed while playing ad, next video will have guaranteed ad")
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match sets the reason: fetch in progress, app
     * version, content duration, no ad played yet, frequency cap, then the dice roll.
     */
    fun tryToLoadAd(section: Section, feedItem: FeedItem): l_2<PrerollResult> {
        val shouldLoadAd: Boolean
        // toSeconds truncates, so 59,999 ms elapsed counts as 59 seconds against the pacing
        // minimum.
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartMillis)
        val result: PrerollResult
        if (inFlightAdRequest != null) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
            }
            result = PrerollResult(UsageEvent.PrerollReason.pre_roll_fetch_in_progress)
            shouldLoadAd = false
        } else if (!AdTrackingHelper.isVersionSupported(AppSettings.config().prerollVideoMinAppVersion, false)) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.28 (requires " + AppSettings.config().prerollVideoMinAppVersion + ")")
            }
            result = PrerollResult(UsageEvent.PrerollReason.incompatible_app_version)
            shouldLoadAd = false
        } else if (feedItem.duration > 0 && feedItem.duration < AppSettings.config().prerollVideoAdMinContentDuration) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] skip since video duration is under given threshold of " + AppSettings.config().prerollVideoAdMinContentDuration)
            }
            result = PrerollResult(UsageEvent.PrerollReason.duration_threshold)
            shouldLoadAd = false
        } else if (!adPlayed) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
            }
            result = PrerollResult(UsageEvent.PrerollReason.first_video)
            shouldLoadAd = true
        } else if (secondsSinceLastAd < AppSettings.config().prerollVideoAdPacingMinSecondsBetweenAds) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: " + secondsSinceLastAd + " (requires >= " + AppSettings.config().prerollVideoAdPacingMinSecondsBetweenAds + ")")
            }
            result = PrerollResult(UsageEvent.PrerollReason.frequency_cap)
            shouldLoadAd = false
        } else {
            // roll 1..100 against the configured percentage of ad calls
            val diceRoll = (1..100).random()
            // With a percentage of 30, rolls 1 to 30 fetch and 31 to 100 skip, about a 30% call
            // rate; 0 never fetches and 100 always does.
            if (diceRoll > AppSettings.config().prerollVideoAdPacingPercentToCallAd) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] lucky! no ad! rolled a " + diceRoll + " (requires <= " + AppSettings.config().prerollVideoAdPacingPercentToCallAd + " to load ad)")
                }
                result = PrerollResult(UsageEvent.PrerollReason.dont_show_ad)
                shouldLoadAd = false
            } else {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] fetching pre-roll video ad, rolled a " + diceRoll + " (requires <= " + AppSettings.config().prerollVideoAdPacingPercentToCallAd + " to load ad)")
                }
                result = PrerollResult(UsageEvent.PrerollReason.show_ad)
                shouldLoadAd = true
            }
        }
        // The reason is fixed now, when tryToLoadAd is called; the fetch itself is only begun from
        // the lambda given to d_2, which captures that decision.
        return d_2<PrerollResult> { emitter: m_2<PrerollResult> -> loadPrerollAd(shouldLoadAd, feedItem, section, result, emitter) }
    }


    /**
     * Every path hands the emitter a PrerollResult and then calls onComplete; only the load path
     * touches the network.
     */
    private fun loadPrerollAd(shouldLoadAd: Boolean, feedItem: FeedItem, section: Section, prerollInfo: PrerollResult, emitter: m_2<PrerollResult>) {
        if (shouldLoadAd) {
            val gamAdTag = MediaContentExtractor.extract(feedItem, FlipboardManager.instance.isBoxerApp)
            val shouldRequestFlintAds = true
            // The Flint query is scoped to the section with placement preroll, passing the
            // section's GAM ad unit hint and the tag extracted from the item; the returned
            // Disposable is kept to block overlapping fetches.
            inFlightAdRequest = RxUtils.observeOnMain(RxUtils.subscribeOnIo(AdQueryClient.queryFlintAds(section.remoteId, 0, null, null, null, null, null, null, FlipboardManager.instance.isBoxerApp, shouldRequestFlintAds, AdTrackingHelper.buildAdRequestParams(section.isAdTargeted(), FlipboardManager.instance.isBoxerApp, 0, shouldRequestFlintAds, section.meta.adHints?.gamAdUnit, gamAdTag), placement = "preroll")))
                    .E(AdsResultValidator.instance)
                    .e0(FirstAdExtractor.instance)
                    .E { ad ->
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")
                        }
                        val imaAdTagUri = ImaAdTagHelper.createAdTagUri(section, feedItem, ad, gamAdTag)
                        if (imaAdTagUri != null) {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] IMA ad tag URI created successfully: $imaAdTagUri")
                            }
                            // The incoming result is reused, so its show_ad or first_video reason
                            // is reported along with the URI.
                            prerollInfo.imaAdTagUri = imaAdTagUri
                            emitter.e(prerollInfo)
                        } else {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] failed to create IMA ad tag URI")
                            }
                            // A new result replaces prerollInfo here, so the original reason is
                            // dropped in favour of failed_to_create_tag.
                            emitter.e(PrerollResult(UsageEvent.PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()
                    }
                    .C { throwable: Throwable ->
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)
                        }
                        // Passing null for the ad builds the tag from the section, the item and
                        // the extracted GAM tag alone.
                        val fallbackImaAdTagUri = ImaAdTagHelper.createAdTagUri(section, feedItem, null, gamAdTag)
                        if (fallbackImaAdTagUri != null) {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] fallback IMA ad tag URI created successfully: $fallbackImaAdTagUri")
                            }
                            prerollInfo.imaAdTagUri = fallbackImaAdTagUri
                            emitter.e(prerollInfo)
                        } else {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[tryToLoadAd] failed to create fallback IMA ad tag URI")
                            }
                            emitter.e(PrerollResult(UsageEvent.PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()
                        // The failure is reported as a non-fatal only after the emitter has
                        // already been completed.
                        CrashReporter.logNonFatal(throwable, "preroll_video_ad_manager: Flint request failed")
                    }
                    .z { clearInFlightRequest() }
                    .x0(EmptyConsumer())
        } else {
            // Skipped loads still emit, carrying the reason chosen in tryToLoadAd with no tag URI
            // set.
            emitter.e(prerollInfo)
            emitter.onComplete()
        }
    }

    /**
     * Reopens tryToLoadAd to new fetches by dropping the stored handle.
     */
    private fun clearInFlightRequest() {
        inFlightAdRequest = null
    }
}

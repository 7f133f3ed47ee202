package ads

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.Section

/**
 * Banner ads for the article viewer (detail.DetailConfig names it too): whether a slot may be
 * filled, how often a shown banner is replaced, and one banner query.
 */
interface AdsRepository {

    /** Milliseconds between a banner being shown and the next query; null: the first banner stays. */
    fun refreshInterval(): Long?

    /** Whether a banner may be queried for [config]. */
    fun canQuery(config: AdQueryConfig): Boolean

    /**
     * Queries one banner for a slot [containerWidthDp] wide and at most [maxHeightDp] high: with
     * [adaptiveSize] the slot's own size is asked for, otherwise [AdQueryConfig.sizes] that fit.
     * [queryIndex] counts the queries of this slot (0 first, then refreshes). Returns the loaded
     * ad view, or null when no ad came.
     */
    suspend fun query(
        context: Context,
        config: AdQueryConfig,
        section: Section,
        feedItem: FeedItem?,
        containerWidthDp: Int,
        maxHeightDp: Int,
        adaptiveSize: Boolean,
        metricsReporter: AdMetricsReporter?,
        queryIndex: Int
    ): AdManagerAdView?
}

package metrics

import flipboard.core.R
import flipboard.model.Metric
import flipboard.service.FlipboardManager

/** The label under a profile metric's count ("Magazines", "1 Follower"...), singular for a count of one. */
object MetricLabelFormatter {
    fun format(metric: Metric): String = CountLabelFormatter.format(metric.type, metric.raw)
}

/** The label of a metric of [type] counting [count]. */
object CountLabelFormatter {
    fun format(type: String, count: Int): String {
        val resources = FlipboardManager.instance.resources
        val labels = when (type) {
            "articles" -> R.string.metric_articles to R.string.metric_articles_one
            "favorite" -> R.string.metric_likes to R.string.metric_likes_one
            "magazineCount" -> R.string.metric_magazines to R.string.metric_magazines_one
            "packageCount" -> R.string.metric_storyboards to R.string.metric_storyboards_one
            "videos" -> R.string.metric_videos to R.string.metric_videos_one
            "follower" -> R.string.metric_followers to R.string.metric_followers_one
            "follow" -> R.string.metric_following to R.string.metric_following
            // A community group's contributors are its members.
            "contributors" -> R.string.metric_members to R.string.metric_members_one
            else -> return type
        }
        return resources.getString(if (count == 1) labels.second else labels.first)
    }
}

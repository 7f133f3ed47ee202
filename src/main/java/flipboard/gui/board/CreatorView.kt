package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The home carousel's last page: the topics the server recommends ("recommendBoards"), one row
 * each; tapping one hands it to [onTopicClick]. Its header shows once the pager reaches it
 * ([setBoardHeaderRatio]), while the carousel's title bar fades out.
 */
class CreatorView(
    private val activity: FlipboardActivity,
    private val onTopicClick: (TopicInfo) -> Unit
) {
    val root: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel_creator, null)
    private val header: TextView = root.findViewById(R.id.home_carousel_creator_header)
    private val topicList: LinearLayout = root.findViewById(R.id.home_carousel_creator_topics)

    /** How far the first title fades when this page is shown. */
    val endAlphaForStartTitle: Float = 0f

    /** How visible the last title is before the pager nears this page. */
    val startAlphaForEndTitle: Float = 0.5f

    init {
        FlipboardManager.instance.flapClient.service.getRecommendedBoards()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> showTopics(response.editorialResults.orEmpty()) }, { })
    }

    private fun showTopics(topics: List<TopicInfo>) {
        topicList.removeAllViews()
        topics.forEach { topic ->
            val row = LayoutInflater.from(activity).inflate(R.layout.home_carousel_creator_topic, topicList, false) as TextView
            row.text = topic.title
            row.setOnClickListener { onTopicClick(topic) }
            topicList.addView(row)
        }
    }

    /** 0 while the page is off screen, 1 once it is in place: the header slides and fades in. */
    fun setBoardHeaderRatio(ratio: Float) {
        header.alpha = ratio
        header.translationY = (1f - ratio) * header.height
    }
}

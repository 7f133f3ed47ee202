/*
 * Builds one horizontal row of topic tags, all made once when the row is created, their count
 * fixed by the constructor argument; topicTagViews keeps them in left-to-right order.
 */
package board

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.TopicTagView

/** One row of the topic picker: [maxTopicsPerRow] topic tags side by side. */
class TopicRowView(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    val topicTagViews: List<TopicTagView>

    init {
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val spacing = resources.getDimensionPixelSize(R.dimen.topic_picker_tag_spacing)
        setPadding(spacing, spacing / 2, spacing, spacing / 2)
        topicTagViews = List(maxTopicsPerRow) {
            TopicTagView(context).also { tag ->
                val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Matches tagWidth in TopicList, which counts this same spacing after every tag
                // when packing topics into rows.
                params.marginEnd = spacing
                addView(tag, params)
            }
        }
    }
}

/*
 * Treats two TopicInfo items as the same entry only when they are the same object, and as
 * unchanged when equals holds.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }
}

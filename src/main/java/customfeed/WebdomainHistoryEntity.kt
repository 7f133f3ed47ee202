package customfeed

import androidx.recyclerview.widget.DiffUtil

data class WebdomainHistoryEntity(
        val domainSource : String, val hitCount : Long?) {

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<WebdomainHistoryEntity>() {
            // Identity check: an equal but separate instance counts as a different item.
            override fun areItemsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity) =
                    oldItem === newItem

            // Data class equality compares domainSource and hitCount.
            override fun areContentsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity) =
                    oldItem == newItem
        }
    }
}

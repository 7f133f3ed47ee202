/*
 * Room row in web_domain_history, keyed by domainSource, with a nullable hitCount.
 */
package customfeed

import androidx.recyclerview.widget.DiffUtil
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A web domain the user visited, and how many times. */
@Entity(tableName = "web_domain_history")
data class WebdomainHistoryEntity(
        @PrimaryKey val domainSource : String, val hitCount : Long?) {

    companion object {
        /**
         * Items match only by reference, so equal rows from separate loads count as different
         * items; contents compare both fields through data-class equality.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<WebdomainHistoryEntity>() {
            override fun areItemsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity) =
                    oldItem === newItem

            override fun areContentsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity) =
                    oldItem == newItem
        }
    }
}

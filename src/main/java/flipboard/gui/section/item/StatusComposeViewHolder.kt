/*
 * Shows a status item in a vertical feed by keeping it in Compose state. The content is set once
 * in init and reads that state, so bind only has to store the new item and Compose redraws it.
 * Nothing is drawn until the first bind, because the content renders only while the state holds an
 * item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import feed.packages.PackageItem
import feed.packages.PackageItemViewHolder
import feed.packages.StatusItem
import flipboard.service.Section

/**
 * A note of the app's own service in a vertical feed (a [StatusItem] of type ITEM_STATUS_COMPOSE),
 * drawn with Compose: its number when numbered, its text, and the title of the item it shares.
 */
class StatusComposeViewHolder(context: Context) : PackageItemViewHolder(
    ComposeView(context).apply {
        /**
         * Fills the list's width and takes the height its text needs.
         */
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    // Writing this in bind makes the content set in init redraw, so a rebound holder reuses its
    // one composition.
    private val status = mutableStateOf<StatusItem?>(null)

    init {
        (itemView as ComposeView).setContent {
            MaterialTheme {
                status.value?.let { item ->
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        // listOfNotNull drops the missing parts. For example, "3." and "Hello"
                        // give "3. Hello", and two nulls give "", which draws no line.
                        val text = listOfNotNull(item.numberLabel, item.statusText).joinToString(" ")
                        if (text.isNotEmpty()) {
                            Text(text = text, style = MaterialTheme.typography.bodyLarge)
                        }
                        // Shown below the text only when there is an embedded item and it has a
                        // title.
                        item.embeddedItem?.title?.let { shared ->
                            Text(
                                text = shared.toString(),
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws for any other PackageItem kind, so only status items may be routed to
        // this holder.
        status.value = packageItem as StatusItem
    }
}

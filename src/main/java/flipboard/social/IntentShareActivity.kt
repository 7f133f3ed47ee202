/*
 * Turns the extras written by createIntent into a plain-text ACTION_SEND chooser, logs an item
 * share as a usage event, and finishes in the same onCreate, so the activity itself shows nothing.
 * The extra keys are private to the companion, so createIntent is the one place that fills them
 * and onCreate the one that reads them.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.flipboard.data.models.ValidItem
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import intents.IntentExtras
import usage.UsageEventFactory

/**
 * Shares an item from outside the app's screens (e.g. from a custom tab): the system's share
 * sheet opens with the item's title and address, the share is logged, and this screen closes.
 */
class IntentShareActivity : FlipboardActivity() {

    override fun getPageName(): String = "intent_share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no URL extra nothing is shared or logged; the activity still finishes below.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url != null) {
            val title = intent.getStringExtra(EXTRA_TITLE)
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, if (title.isNullOrEmpty()) url else "$title $url")
            startActivity(Intent.createChooser(send, getString(R.string.share_button)))
            // The section is rebuilt from its remote id only when that extra is present; otherwise
            // null is passed.
            UsageEventFactory.create(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.share,
                intent.getStringExtra(EXTRA_SECTION_ID)?.let { Section(it) }, null, intent.getStringExtra(EXTRA_SERVICE),
            ).set(UsageEvent.CommonEventData.nav_from, IntentExtras.getNavFrom(intent)).submit()
        }
        finish()
    }

    companion object {
        private const val EXTRA_URL = "extra_share_url"
        private const val EXTRA_TITLE = "extra_share_title"
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_SERVICE = "extra_service"

        /** Shares [item] (shown in [section]) from [navFrom]. */
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: ValidItem<FeedItem>, navFrom: String): Intent =
            Intent(context, IntentShareActivity::class.java).apply {
                putExtra(EXTRA_URL, item.url)
                putExtra(EXTRA_TITLE, item.legacyItem.strippedTitle)
                putExtra(EXTRA_SECTION_ID, section.remoteId)
                putExtra(EXTRA_SERVICE, item.legacyItem.service)
                // Stored through IntentExtras so onCreate can read it back with getNavFrom for the
                // event's nav_from.
                IntentExtras.putNavFrom(this, navFrom)
            }
    }
}

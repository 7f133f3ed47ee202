package flipboard.service

import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

/**
 * What happens to an item as the user opens it: the tap and the opening are reported as usage
 * events, and an item can be held for the section that is about to open, so that section shows it.
 */
class FeedItemNavigator private constructor() {

    companion object {
        /** Items waiting for their section to open, by the section's remote id. */
        private val heldItems = HashMap<String, FeedItem>()

        /** Reports a tap on [item]; [section] is the section it was shown in, when known. */
        @JvmStatic
        fun onItemTapped(section: Section?, item: FeedItem) {
            UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap, section, item)
                .submit()
        }

        /** Reports that [item] (of [section], when known) is opened on its own screen. */
        @JvmStatic
        fun onItemOpened(section: Section?, item: FeedItem) {
            UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.display_item, section, item)
                .submit()
        }

        /** Marks [item] of [section] read as it is opened on its own screen ([FlipboardManager.markItemRead]). */
        @JvmStatic
        fun markItemRead(section: Section?, item: FeedItem) {
            FlipboardManager.instance.markItemRead(section, item)
        }

        /** Holds [item] for the section [sectionRemoteId], replacing one held before. */
        @JvmStatic
        fun holdItem(sectionRemoteId: String, item: FeedItem) {
            synchronized(heldItems) { heldItems[sectionRemoteId] = item }
        }

        /** The item held for [sectionRemoteId], handed over once: it is no longer held after. */
        @JvmStatic
        fun takeHeldItem(sectionRemoteId: String): FeedItem? =
            synchronized(heldItems) { heldItems.remove(sectionRemoteId) }
    }
}

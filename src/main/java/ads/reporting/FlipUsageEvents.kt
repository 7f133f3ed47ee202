/*
 * Builds usage events for flipping an item into a magazine and for tapping to create a magazine,
 * and converts a model magazine into the data-layer Magazine. createItemUsageEvent fills an
 * item/flip event from the magazine, the item and the current user's magazine count, then returns
 * it without submitting, so the caller must submit it. submitMagazineCreateEvent builds and
 * submits its event in one step.
 */
package ads.reporting

import ads.toMagazineId
import com.flipboard.data.models.Magazine
import flipboard.io.TargetIdParser
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory
import util.DeviceInfo

object FlipUsageEvents {
    fun createItemUsageEvent(magazine: Magazine, isNavFromItemPromoted: Boolean, referUrl: String?,
                             section: Section?, feedItem: FeedItem, navFrom: String, hasCaption: Boolean,
                             mentionsSize: Int): UsageEvent {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section,
                feedItem, null, -1)
        val magazineId = toMagazineId(magazine.remoteId)
        event.set(UsageEvent.CommonEventData.type,
                if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title)
        // A missing category is sent as an empty string, so the field is always present.
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.category ?: "")
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        event.set(UsageEvent.CommonEventData.refer_url, referUrl)
        event.set(UsageEvent.CommonEventData.method,
                if (hasCaption) UsageEvent.EventDataMethod.with_caption else UsageEvent.EventDataMethod.without_caption)
        // Promoted is set only when either flag is true; otherwise the field is left unset rather
        // than set to false.
        if (isNavFromItemPromoted || feedItem.isPromoted) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }
        // The null check guards the !! on the next line; an item that is a section but has no
        // section object gets no target_id.
        if (feedItem.isSection && feedItem.section != null) {
            event.set(UsageEvent.CommonEventData.target_id, feedItem.section!!.remoteid)
        }
        // Counts the current user's magazines when this runs.
        event.set(UsageEvent.CommonEventData.number_items,
                FlipboardManager.instance.getCurrentUser().magazines.size)
        event.set(UsageEvent.CommonEventData.tap_count, mentionsSize)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // The flip ad metric is tracked here as a side effect, on every call, whether or not the
        // returned event is ever submitted.
        val adMetricValues = feedItem.getAdMetricValues()
        if (adMetricValues != null) {
            AdMetricsReporter.trackMetric(adMetricValues.flip,
                    feedItem.flintAd, true, false
            )
        }
        if (magazine.isDefault) {
            // The type joins the "default_" prefix with the magazine title, and it is set only for
            // default magazines.
            val magazineType: String = DeviceInfo.concat("default_", magazine.title)
            event.set(UsageEvent.CommonEventData.magazine_type, magazineType)
        }
        return event
    }

    /**
     * Nullable arguments are passed straight into the event.
     */
    fun submitMagazineCreateEvent(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.section_id, sectionId)
        event.set(UsageEvent.CommonEventData.target_id, rootTopicId)
        event.set(UsageEvent.CommonEventData.number_items,
                FlipboardManager.instance.getCurrentUser().magazines.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /**
     * Converts the model magazine, returning null when a required field is missing
     */
    fun flipboard.model.Magazine.convertMagazine(): Magazine? {
        // A missing title or description falls back to an empty string, while a missing remoteId,
        // service, target, visibility key or author user id makes the conversion return null.
        val title = this.title ?: ""
        val remoteId = this.remoteid ?: return null
        val description = this.description ?: ""
        val service = this.service ?: return null
        val target = this.magazineTarget ?: return null
        // Uses the image's small URL when there is one, otherwise imageURL, which may still be
        // null.
        val imageUrl = this.image?.smallURL ?: this.imageURL
        val creationDate = this.magazineDateCreated
        // The target id is parsed before the later null checks, so parsing runs even when
        // conversion then returns null.
        val magazineTargetId = TargetIdParser.parseTargetId(target)
        val visibility = this.magazineVisibility?.key ?: return null
        val category = this.magazineCategory
        val isDefault = this.magazineIsDefault
        val userId = this.author?.userid ?: return null
        val exchange = this.exchange

        return Magazine(title, remoteId, service, target, description, imageUrl,
                creationDate, magazineTargetId, visibility, category, isDefault, userId, exchange)
    }
}

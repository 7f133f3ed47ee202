package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedSectionLink

/** Opens the link a section stands for ([Section.SectionLoadState.OpenLink]) in its place. */
object SectionLinkHandler {

    /**
     * Opens [target] from the section [remoteId] ([sectionId]); [inHomeCarousel]: that section is a
     * page of the home carousel.
     */
    @JvmStatic
    fun open(activity: FlipboardActivity, remoteId: String, sectionId: String, target: FeedSectionLink, inHomeCarousel: Boolean) {
        SectionLinkNavigator.create(target).open(
            activity,
            if (inHomeCarousel) "home_carousel" else "section",
            navFromSectionId = sectionId,
        )
    }
}

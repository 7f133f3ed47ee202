/*
 * Carousel row of one section's videos. The caller picks a large or small view type.
 */
package app.tvhome

import flipboard.model.FeedItem
import com.flipboard.data.models.MediaItem

class SectionCarouselItem(
    val items: List<MediaItem<FeedItem>>,
    val sectionId: String,
    viewType: HomeAdapter.Companion.ViewType
) : HomeItem(viewType)

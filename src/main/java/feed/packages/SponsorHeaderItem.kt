/*
 * Sponsor header entry holding a sponsor name and optional icon image.
 */
package feed.packages

import com.flipboard.data.models.ValidImage

class SponsorHeaderItem(val name: String, val icon: ValidImage?) : PackageItem(ViewType.SPONSOR_HEADER, false, false, false), FeedHeaderMarker

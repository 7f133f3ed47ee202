/*
 * An ItemTile that inflates the tall discovery carousel layout into itself during init. It then
 * assigns the tile's image, title, primary subtitle and secondary subtitle views from that layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

import flipboard.core.R

class TallDiscoveryCarouselItemView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : ItemTile(context, attrs, defStyleRes) {

    init {
        View.inflate(context, R.layout.tall_discovery_carousel_item, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }

}

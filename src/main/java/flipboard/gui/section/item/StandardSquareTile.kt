package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.core.R

/** The small carousel card: a square picture over the title and two short lines. */
class StandardSquareTile(context: Context) : ItemTile(context) {
    init {
        View.inflate(context, R.layout.standard_square_carousel_item, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}

package app.toc

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section

/**
 * A square tile of the Following grid: a followed section's title over its picture area (a
 * placeholder colour until a picture is drawn into [imageView]), with its options button.
 */
class TocGridTile(context: Context) : FrameLayout(context) {

    val imageView: FLMediaView
    private val titleView: TextView
    private var boundSection: Section? = null

    /** The section shown, once [setSection] was called. */
    val section: Section? get() = boundSection

    init {
        LayoutInflater.from(context).inflate(R.layout.toc_grid_tile, this, true)
        imageView = findViewById(R.id.toc_grid_tile_image)
        titleView = findViewById(R.id.toc_grid_tile_title)
    }

    /** The colour (a colour resource) shown where the picture is not drawn. */
    fun setPlaceholderResId(colorResId: Int) {
        imageView.setBackgroundColor(ContextCompat.getColor(context, colorResId))
    }

    fun setSection(section: Section) {
        boundSection = section
        titleView.text = section.title
        contentDescription = section.title
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // As tall as wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}

package flipboard.model

import flipboard.json.ImageLoader

/**
 * An ad's customizer: how the advertiser wants the item shown.
 */
class Customizer : ImageLoader() {
    /** Video to play for the item. */
    var url: String? = null
    var customizations: Customizations? = null
}

class Customizations : ImageLoader() {
    /** A title and a text the advertiser or editor sets for the item, e.g. a carousel's header. */
    var title: String? = null
    var text: String? = null
    var itemRenderHints: CustomizationsRenderHints? = null
}

class CustomizationsRenderHints : ImageLoader() {
    /** Number of pages the item spans; absent or 0 for a single page. */
    var multipageSpan: Int? = null
    var galleryLayout: List<GalleryCustomizations>? = null
    var overlays: List<OverlayCustomizations>? = null
    /** The item's tile keeps the theme's colours instead of taking its picture's colour. */
    var prefersNeutralBackgroundColor: Boolean = false
    /** A video of the item may start playing on its own when it plays muted. */
    var autoplayWithoutSound: Boolean? = null
}

/** One entry of an ad's gallery layout. */
class GalleryCustomizations : ImageLoader()

/** An overlay the advertiser wants drawn over the item. */
class OverlayCustomizations : ImageLoader()

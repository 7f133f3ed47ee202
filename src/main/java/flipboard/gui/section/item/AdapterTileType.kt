package flipboard.gui.section.item

/** The tile an [ItemAdapter]'s carousel shows each item in: a small square card, or a tall one. */
enum class AdapterTileType {
    STANDARD_SQUARE,
    TALL,
}

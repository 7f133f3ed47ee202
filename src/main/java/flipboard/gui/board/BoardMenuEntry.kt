/*
 * Two kinds of board menu row: a title, or a section with a favorite flag.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class BoardMenuEntry {

    class TitleEntry(val titleRes: Int) : BoardMenuEntry()

    class SectionEntry(val section: Section, val isFavorite: Boolean) : BoardMenuEntry()

}

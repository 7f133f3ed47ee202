package flipboard.gui.section.item

/** An item view of a section page: the page binds it to its item and shifts it under the header. */
typealias SectionItemView = StatusItemViewContract

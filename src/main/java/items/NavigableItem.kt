package items

/**
 * An item that is not opened as content of its own but navigates somewhere when tapped (e.g. a
 * link to another screen): SectionItemOpener hands it to SectionActions.navigateTo.
 */
interface NavigableItem

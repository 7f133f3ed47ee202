package flipboard.model

/**
 * An entry of the explore drawer's lists: a section, a folder of sections, a header or a card.
 */
interface ContentDrawerListItem

/*
 * Header row in the TV player list, tagged with the HEADER view type.
 */
package flipboard.activities

class HeaderItem(val title: String) : ListItem(TvPlayerItemType.HEADER)

/*
 * Sealed base of the TV player list rows; each row carries its view type.
 */
package flipboard.activities

sealed class ListItem(val viewType: TvPlayerItemType)

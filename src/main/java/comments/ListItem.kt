/*
 * Base of comment list rows, each fixed to one ViewType.
 */
package comments

sealed class ListItem(val viewType: ViewType)

/*
 * Base for every home list row. Its view type selects the holder.
 */
package app.tvhome

sealed class HomeItem(
    val viewType: HomeAdapter.Companion.ViewType
)

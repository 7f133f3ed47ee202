/*
 * A list row holding a group title and an optional section link.
 */
package app.tvhome

import com.flipboard.data.models.ValidSectionLink

class GroupHeaderItem(
    val title: String,
    val sectionLink: ValidSectionLink? = null
) : HomeItem(HomeAdapter.Companion.ViewType.GROUP_HEADER)

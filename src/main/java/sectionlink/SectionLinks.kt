package sectionlink

import com.flipboard.data.models.ValidSectionLink

/** The magazine a flip went into: the first link to a magazine among [sectionLinks]. */
fun findSectionLink(sectionLinks: List<ValidSectionLink>): ValidSectionLink? =
    sectionLinks.firstOrNull { it.type == "magazine" || it.feedType == "magazine" }

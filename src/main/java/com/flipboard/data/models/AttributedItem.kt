package com.flipboard.data.models

/** An item shown with the section it comes from (its publisher, author or magazine). */
interface AttributedItem<out T> {
    val sectionLink: ValidSectionLink?

    /** The text naming who the content is from, e.g. an image's photographer. */
    val attribution: String?
}

package com.flipboard.data.models

/** An item the user can flag (report) by its web address. */
interface ItemWithFlag<out T> {
    val url: String?
}

package app.altavo.login

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * A fediverse service the login fragment can pick an instance of: its logo and colour on the
 * picker, the instance field's hint, the text under it (HTML, may be null), the help tag the help
 * chat opens with (also the login's opened-from value), and the id the login is started with.
 */
data class ServiceConfiguration(
    @DrawableRes val logoRes: Int,
    @ColorRes val color: Int,
    val hint: String,
    val description: String?,
    val helpTag: String,
    val id: String,
)

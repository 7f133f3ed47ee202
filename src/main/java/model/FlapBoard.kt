package model

import com.flipboard.networking.flap.response.Image

/**
 * A section of the content server, as a board or a board's subsection refers to it.
 */
data class FlapBoard(
    val remoteId: String,
    val feedType: String?,
    val service: String?,
    val title: String?,
    val description: String?,
    val image: Image?
)

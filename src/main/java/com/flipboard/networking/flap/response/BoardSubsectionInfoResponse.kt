package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable
import model.FlapBoard

/**
 * A section that a board is made of.
 */
@Serializable
data class BoardSubsectionInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null
) : BoardInfoProvider {

    /** The subsection as a section, or null without a remoteid. */
    fun toModel(): FlapBoard? = getFlapBoard()
}

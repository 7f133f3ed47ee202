package com.flipboard.networking.flap.response

import flipboard.util.Logger
import model.FlapBoard
import util.nullIfBlank

/**
 * The fields that describe a board, or one of its subsections, as a section of the content
 * server.
 */
interface BoardInfoProvider {
    val remoteid: String?
    val feedType: String?
    val service: String?
    val title: String?
    val description: String?
    val image: Image?

    /**
     * The section these fields describe, or null when they have no remoteid to reach it by.
     */
    fun getFlapBoard(): FlapBoard? {
        val id = Logger.expect(remoteid?.nullIfBlank()) { "remoteid is blank" } ?: return null
        return FlapBoard(
            remoteId = id,
            feedType = feedType,
            service = service,
            title = title,
            description = description,
            image = image
        )
    }
}

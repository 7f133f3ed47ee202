/*
 * Serializable result wrapping board info responses; absent results default to an empty list.
 */
package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

@Serializable
data class BoardResponse(
    val results: List<BoardInfoResponse> = listOf()
) : FlapResult()

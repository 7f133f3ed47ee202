package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Base of the content server's responses.
 */
@Serializable
open class FlapResult

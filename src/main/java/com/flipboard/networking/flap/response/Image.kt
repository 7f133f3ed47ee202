package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * An image as the content server describes it in a response.
 */
@Serializable
class Image

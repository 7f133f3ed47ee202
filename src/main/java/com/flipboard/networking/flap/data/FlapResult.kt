package com.flipboard.networking.flap.data

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base of the content server's responses: whether the request was done, and when not, the
 * server's error code and message.
 */
@Serializable
open class FlapResult {
    var success: Boolean = false
    var code: Int = 0
    var message: String? = null

    @SerializedName("errormessage")
    @SerialName("errormessage")
    var errorMessage: String? = null

    @SerializedName("errorcode")
    @SerialName("errorcode")
    var errorCode: Int = 0
}

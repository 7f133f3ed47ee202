package flipboard.model

import java.io.Serializable

/** The primary button's action of a user communication: [type], and [value] (for SEQUENCE, the next one's id). */
data class UserCommsAction(
    val type: UserCommsActionType? = null,
    val value: String? = null
) : Serializable

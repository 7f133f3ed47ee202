package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The community groups a user belongs to, as sections. */
class CommunityListResult : FlipboardBaseResponse() {
    var communities: List<Magazine>? = null
}

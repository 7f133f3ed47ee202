package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The server's user communications (tips, educations, offers from the app's makers), each with an id. */
class UserCommsResponse : FlipboardBaseResponse() {
    var results: List<UserCommsItem>? = null
}

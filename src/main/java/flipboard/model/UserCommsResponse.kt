package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** Messages for the user from the app's makers (tips, notices), each with an id. */
class UserCommsResponse : FlipboardBaseResponse() {
    var results: List<UserCommsMessage>? = null
}

class UserCommsMessage {
    var id: String? = null
    var title: String? = null
    var text: String? = null
}

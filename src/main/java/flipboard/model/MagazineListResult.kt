package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** Magazines a user owns or contributes to, as sections. */
class MagazineListResult : FlipboardBaseResponse() {
    var magazines: List<Magazine>? = null
}

package flipboard.model.flapresponse

import flipboard.model.ConfigFolder

/** The content guide of one section. */
class ContentGuideResponse : FlipboardBaseResponse() {
    var sections: List<ConfigFolder>? = null
}

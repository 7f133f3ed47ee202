package flipboard.model.flapresponse

import flipboard.model.ContentGuideGroup

/** The content guide of one section. */
class ContentGuideResponse : FlipboardBaseResponse() {
    var sections: List<ContentGuideGroup>? = null
}

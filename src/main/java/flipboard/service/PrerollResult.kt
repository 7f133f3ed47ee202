package flipboard.service

import flipboard.toolbox.usage.UsageEvent

/**
 * What [PrerollAdManager] decided for a video's pre-roll: why ([reason]) and, when an ad is to be
 * played first, the IMA ad tag it is requested with ([imaAdTagUri]; null: the video plays without one).
 */
class PrerollResult(val reason: UsageEvent.PrerollReason) {
    var imaAdTagUri: String? = null
}

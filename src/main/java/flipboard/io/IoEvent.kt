package flipboard.io

import flipboard.service.Section

/** What a change the app sent to the server (through this package) did, once the server took it. */
sealed class IoEvent {
    /** The user stopped following [sections]. */
    class TopicsUnfollowed(val sections: List<Section>) : IoEvent()
}

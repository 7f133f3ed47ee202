package activity

import com.flipboard.networking.flap.data.FlapResult

/** The server's answer to an activity or commentary request: one group per requested id. */
class ActivityResponse : FlapResult() {
    var items: List<ActivityGroup> = emptyList()
}

package flipboard.model

/**
 * A push notification as the server sends it: who it is for ([uid]), its text ([title], [alert]),
 * image and the link it opens ([actionURL]); a social one names its kind and who acted ([group]).
 * [usage_event_type] is what its usage events are logged as.
 */
class NotificationMessage {
    var uid: String? = null
    var title: String? = null
    var alert: String? = null
    var smallImage: String? = null
    var actionURL: String? = null
    var group: Group? = null
    var usage_event_type: String? = null

    /** A social notification: its kind (e.g. "addedPost", "commentedYourPost"), the actor and the magazine. */
    class Group {
        var type: String? = null
        var actor: Actor? = null
        var magazine: Magazine? = null

        class Actor {
            var uid: Long = 0
            var name: String? = null
            var image: String? = null
        }

        class Magazine {
            var magazineId: String? = null
            var magazineText: String? = null
        }
    }
}

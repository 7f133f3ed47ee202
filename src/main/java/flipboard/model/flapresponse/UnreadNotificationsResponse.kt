package flipboard.model.flapresponse

/** How many notifications the user has not read. */
class UnreadNotificationsResponse : FlipboardBaseResponse() {
    var unreadCount: Int = 0
}

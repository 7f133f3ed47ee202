package flipboard.service

/** On [User.globalEventBus]: the session's counts from the server (the unread notifications) were fetched again. */
class SessionUpdateEvent

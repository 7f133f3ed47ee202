package flipboard.service

/** [user] created the board [boardRemoteId] (posted on [User.globalEventBus]). */
class BoardCreatedEvent(val user: User, val boardRemoteId: String?)

package flipboard.service

/**
 * On [User.globalEventBus]: [user] made the magazine [section] from the topic [rootTopicId] under
 * [boardTitle]; the home then grows it from that topic.
 */
class AddToMagazineEvent(val user: User, val section: Section, val rootTopicId: String, val boardTitle: String?)

package flipboard.service

/** On [User.globalEventBus]: [user] edited the feed [section] (its title, sources, filters or ranking). */
class SectionEditEvent(user: User, val section: Section) : SectionEvent(user)

package flipboard.service

/**
 * What happened to the user's sections and account, posted on [User.globalEventBus] for the
 * screens that show them (the table of contents, the profile).
 */
open class SectionEvent(val user: User)

/** The user's followed sections were replaced as a whole (a sync); [isRefresh]: fetched again on request. */
class SectionsReplaced(user: User, val isRefresh: Boolean) : SectionEvent(user)

/** The section or magazine [magazineId] changed (made, edited, items added). */
class SectionUpdateEvent(user: User, val magazineId: String?) : SectionEvent(user)

/** The user's sections are being fetched again. */
class SectionRefreshEvent(user: User) : SectionEvent(user)

/** A section of the user's started or finished loading. */
class SectionLoadingEvent(user: User) : SectionEvent(user)

/** Everything of the user's was fetched again. */
class RefreshEvent(user: User) : SectionEvent(user)

/** An item was added to or removed from the magazine [magazineId]. */
class ItemEvent(user: User, val magazineId: String?) : SectionEvent(user)

/** The user's account (name, avatar, description) changed. */
class UserUpdateEvent(user: User) : SectionEvent(user)

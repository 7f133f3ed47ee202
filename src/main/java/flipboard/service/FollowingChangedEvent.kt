package flipboard.service

/** The current user followed ([isFollowing]) or unfollowed [section] (posted on [User.globalEvents]). */
class FollowingChangedEvent(val section: Section, val isFollowing: Boolean)

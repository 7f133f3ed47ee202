package flipboard.model

/**
 * An invitation to contribute to a magazine: the magazine's [magazineTarget] and [title], the
 * [inviteToken] that accepts it, and, for an invitation no longer good, the server's
 * [inviteFailureMessage].
 */
class Invite {
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var title: String? = null
    var inviteFailureMessage: String? = null
}

/**
 * Stands for an invitation that is no longer good: a section whose kept invitation is this one
 * shows the invite page (with the failure message) whatever kind of section it is.
 */
val invalidInvite = Invite()

package flipboard.service

import flipboard.util.EventBus

/**
 * What the user does to whole sections (as opposed to items): following what a section gathers.
 */
object SectionActions {

    /** The core actions the user does ([CoreAction]), for whoever reacts to them. */
    val coreActions = EventBus<CoreAction>()

    /** Tells everyone listening to [coreActions] that [action] happened. */
    fun post(action: CoreAction) {
        coreActions.post(action)
    }

    /**
     * Follows ([isSubscribing]) or unfollows the sections [ridsToSubscribe] (remote ids) as part of
     * [section] (e.g. the topics the user picked, as part of their cover stories): each one is
     * added to, or removed from, the current user's sections, and the user's listeners are told
     * once at the end. [flipmagOpen] says whether the change comes from the magazine being open.
     */
    fun updateSubscription(
        section: Section,
        isSubscribing: Boolean,
        flipmagOpen: Boolean,
        ridsToSubscribe: List<String>,
    ) {
        val user = FlipboardManager.instance.currentUser
        if (isSubscribing) {
            ridsToSubscribe.forEach { rid ->
                user.addSection(Section(rid), -1, true, false, section.remoteId, null, null)
            }
        } else {
            synchronized(user.sections) {
                user.sections.removeAll { s -> ridsToSubscribe.any { s.matchesRemoteId(it) } }
            }
        }
        user.eventBus.post(User.Message.SECTIONS_CHANGED)
    }
}

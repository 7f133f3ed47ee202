package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.User
import pb.l_2
import rxutil.subscribeOnIo

/** The topics the user follows (topic sections among their sections). */
object FollowedTopicsManager {

    /** The user follows the topic [remoteId]. */
    fun isFollowedTopic(remoteId: String): Boolean =
        FlipboardManager.instance.currentUser.findSection(remoteId)?.isTopic == true

    /**
     * Unfollows [topics] (from [navFrom]): each leaves the user's sections (the listeners told once,
     * with the last) and the server's list of them (everyone hears of each as a [FollowingChangedEvent]). Emits one [IoEvent.TopicsUnfollowed] once the
     * server took them all, then completes; fails when the server refused one.
     */
    fun unfollowTopics(topics: List<Section>, navFrom: String): l_2<IoEvent> {
        val user = FlipboardManager.instance.currentUser
        val removals = topics.mapIndexed { index, topic ->
            synchronized(user.sections) { user.sections.removeAll { it.matchesRemoteId(topic.remoteId) } }
            User.globalEventBus.post(FollowingChangedEvent(topic, false))
            if (index == topics.size - 1) {
                user.eventBus.post(User.Message.SECTIONS_CHANGED)
            }
            FlipNetwork.removeFavorite(topic, navFrom)
        }
        return l_2.wrap(
            io.reactivex.rxjava3.core.Observable.concat(removals).ignoreElements()
                .andThen(io.reactivex.rxjava3.core.Observable.just<IoEvent>(IoEvent.TopicsUnfollowed(topics)))
        ).subscribeOnIo()
    }
}

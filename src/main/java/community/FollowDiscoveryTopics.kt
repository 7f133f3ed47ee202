/*
 * Holds one shared logger tagged for follow-discovery topics, exposed statically for Java callers.
 */
package community

import flipboard.util.Logger

object FollowDiscoveryTopics {
    private val topicLog = Logger.create("follow_discovery_topic")

    @JvmStatic
    fun getTopicLog(): Logger {
        return topicLog
    }
}

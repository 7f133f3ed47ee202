/*
 * Holds feed sources split by kind, with each list empty by default, together with a service id.
 */
package customfeed

import services.ServiceId

class FeedSourceGroups(
    private val serviceId: ServiceId,
    val topicSources: List<FeedSource> = emptyList(),
    val magazineSources: List<FeedSource> = emptyList(),
    val profileSources: List<FeedSource> = emptyList(),
    val rssFeedSources: List<FeedSource> = emptyList(),
)

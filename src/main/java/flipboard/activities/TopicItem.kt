/*
 * SectionItem for a topic, passing 2 and the nullable topic name up.
 */
package flipboard.activities

class TopicItem(topicName: String?) : SectionItem(
    2,
    topicName
)

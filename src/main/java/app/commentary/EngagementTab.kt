/*
 * Names the three engagement tabs: comments, likes and flips.
 */
package app.commentary

enum class EngagementTab {
    COMMENTS,
    LIKES,
    FLIPS,
}

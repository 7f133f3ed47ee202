/*
 * The four kinds of rows a TV player feed can hold.
 */
package flipboard.activities

enum class TvPlayerItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}

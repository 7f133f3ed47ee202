package flipboard.activities

/** The last row of the TV player list: there are no more videos after those above it. */
object NoMoreVideosItem : ListItem(TvPlayerItemType.NO_MORE_VIDEOS)

package feed.packages

/** A feed row that wants to know when the feed stopped scrolling with it on screen (e.g. to start a video). */
interface ScrollAwareViewHolder {
    fun onScrollSettled()
}

package flipboard.gui.section

import flipboard.model.FeedItem

/** The item a boost (a Mastodon share to one's followers) acts on. */
class MastodonBoostInfo(val item: FeedItem)

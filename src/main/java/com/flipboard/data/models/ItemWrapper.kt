package com.flipboard.data.models

import flipboard.model.FeedItem

/** An item the server sends around another one: the feed shows [wrappedItem]. */
class ItemWrapper<out T : FeedItem>(legacyItem: T, val wrappedItem: ValidItem<T>) : ValidItem<T>(legacyItem)

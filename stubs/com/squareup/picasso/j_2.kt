// Build-time name of Picasso's LruCache (final, so held): a Cache handing on to a real one, with the member the app calls.
package com.squareup.picasso

import android.content.Context

class j_2 private constructor(private val cache: LruCache) : Cache by cache {
    constructor(context: Context) : this(LruCache(context))

    fun d() = cache.clear()
}

// Build-time name of Picasso's Picasso (held): the members the app calls, handed on to the real class.
package com.squareup.picasso

import android.content.Context

class q_2(val picasso: Picasso) {
    fun c(target: Target) = picasso.cancelRequest(target)
    fun k(path: String?): u_2 = u_2(picasso.load(path))

    /** Build-time name of Picasso.Builder. */
    class b_2(context: Context) {
        private val builder = Picasso.Builder(context)

        fun a(): q_2 = q_2(builder.build())
        fun b(downloader: Downloader): b_2 = apply { builder.downloader(downloader) }
        fun c(memoryCache: Cache): b_2 = apply { builder.memoryCache(memoryCache) }
    }

    /** Build-time name of Picasso.LoadedFrom (held). */
    class e_2(val loadedFrom: Picasso.LoadedFrom)

    /** Build-time name of Picasso.Priority: its constants, each standing for the real one. */
    enum class f_2(val priority: Picasso.Priority) {
        LOW(Picasso.Priority.LOW), NORMAL(Picasso.Priority.NORMAL), HIGH(Picasso.Priority.HIGH)
    }

    companion object {
        @JvmStatic
        fun h(): q_2 = q_2(Picasso.get())

        @JvmStatic
        fun n(picasso: q_2) = Picasso.setSingletonInstance(picasso.picasso)
    }
}

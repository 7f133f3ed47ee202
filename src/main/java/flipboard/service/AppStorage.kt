package flipboard.service

import flipboard.model.FeedItem

/**
 * The app's store of per-user item state kept on the device. Read state lives on the items
 * themselves ([FlipboardManager.markItemRead] marks an item read); this store turns it back.
 * Results come back through a [SectionCallback] on the main thread.
 */
class AppStorage(private val manager: FlipboardManager) {

    /** The answer to a request about a section: its result, or an error message. */
    interface SectionCallback<T> {
        fun onResult(result: T)

        fun onError(message: String)
    }

    /**
     * Marks [items] of the section [sectionId] unread again for [user]. Items that can't be unread
     * (no read state, or not allowed by the server) make the request fail and nothing changes;
     * otherwise the result holds the section id and the ids of the items now unread.
     */
    fun markUnread(user: User, sectionId: String, items: List<FeedItem>, callback: SectionCallback<Map<String, Any>>) {
        val refused = items.filter { !it.canRead || !it.canUnread }
        manager.runOnMainThread {
            if (refused.isNotEmpty()) {
                callback.onError("items can't be marked unread: " + refused.joinToString { it.id.toString() })
            } else {
                items.forEach { it.isRead = false }
                callback.onResult(
                    mapOf(
                        "userid" to (user.uid ?: "0"),
                        "sectionId" to sectionId,
                        "unread" to items.mapNotNull { it.id },
                    )
                )
            }
        }
    }

    /**
     * The address of [service]'s login page on the content server for [user], with the app's
     * identifying parameters; [host] names the service's own server where it runs on many (e.g.
     * a fediverse instance). The page hands its result back as `flipboard://yoyo?json=…`.
     */
    fun getLoginUrl(user: User, service: String?, host: String?): String =
        serviceUrl("v1/flipboard/serviceLogin", user, service, host)

    /** As [getLoginUrl], the page where [user] subscribes to [service] (a paid service's sign-up). */
    fun getSubscribeUrl(user: User, service: String?): String =
        serviceUrl("v1/flipboard/serviceSubscribe", user, service, null)

    private fun serviceUrl(path: String, user: User, service: String?, host: String?): String {
        val base = FlapSettings.flapBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        val builder = android.net.Uri.parse(base + path + "/" + (user.uid ?: "0")).buildUpon()
        service?.let { builder.appendQueryParameter("service", it) }
        host?.let { builder.appendQueryParameter("host", it) }
        return manager.appendUrlParameters(builder.build().toString())
    }
}

package flipboard.model

/**
 * A group the server sends in a feed's metadata beside its items: a topic's subsection tabs, a
 * community's magazines in its sidebar, or a pagebox (a page of its own among the feed's pages:
 * a list, a grid or a carousel of items, or a sign-up prompt), told apart by its [renderHints].
 */
class SidebarGroup {
    var groupId: String? = null
    var title: String? = null

    /** What the group is for, as usage events name it (e.g. "magazines"). */
    var usageType: String? = null

    /** How the group is shown ("tabs", "sidebar", "pageboxList", ...). */
    var renderHints: List<RenderHints> = emptyList()

    /** The group's items (null when it sent none). */
    var items: List<FeedItem>? = null

    /** A pagebox shown inline among the feed's pages (not in a side panel). */
    var showInline: Boolean = false

    /** The group lists magazines. */
    fun isMagazineUsageType(): Boolean = usageType == "magazine"

    /** The counts the group shows (a profile's followers, articles...). */
    var metrics: List<Metric>? = null

    /** The hints that make this group a pagebox: its kind and the page it goes on; null for other groups. */
    val pageboxHints: RenderHints?
        get() = renderHints.firstOrNull { it.type?.startsWith("pagebox") == true }

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    class RenderHints {
        var type: String? = null
        var style: String? = null

        /** For a pagebox: the index of the page of the feed it may take, at the earliest. */
        var pageIndex: Int = 0

        companion object {
            /** Pageboxes that prompt the user (sign up, connect, find friends): they carry no items. */
            @JvmField
            val EDU_MODULES: Set<String?> =
                setOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
        }
    }
}

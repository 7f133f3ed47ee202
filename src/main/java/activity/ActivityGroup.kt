package activity

/**
 * The activity on one social id (an item, or a comment's thread): its entries, the ids of the
 * activity they carry, and the key of the next page when there are more.
 */
class ActivityGroup {
    var id: String = ""
    var ids: List<String> = emptyList()
    var items: List<ActivityItem> = emptyList()
    /** Its comments and likes, each with who made it. */
    var commentary: List<ActivityItem> = emptyList()
    var pageKey: String? = null
}

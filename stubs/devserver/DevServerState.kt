// Stand-in for the app's content server (see DevServer): the state it keeps in memory, loaded from
// devserver-data.json at start. Every read is built from this state, so a later read shows what a
// write changed. All access goes through DevServer, one request at a time.
package devserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser as GsonTreeParser

class DevServerState(data: JsonObject) {

    /** userid -> {userid, username, realName, email, password, description}. */
    val users = LinkedHashMap<String, JsonObject>()

    /** Device id (udid) -> the user signed in on it. */
    val sessions = HashMap<String, String>()

    /** Topic remote id -> TopicInfo JSON {remoteid, title, feedType}. */
    val topics = LinkedHashMap<String, JsonObject>()

    /** The topics offered to new users, in order. */
    val editorialTopicIds = mutableListOf<String>()

    /** Item id -> item JSON (the fields of the app's FeedItem). */
    val items = LinkedHashMap<String, JsonObject>()

    /**
     * Magazine remote id -> {remoteid, title, description, magazineVisibility, ownerid, dateCreated,
     * dateModified, items: [ids], contributors: [userids]}.
     */
    val magazines = LinkedHashMap<String, JsonObject>()

    /** userid -> remote ids of the sections the user follows, in carousel order. */
    val follows = HashMap<String, MutableList<String>>()

    /** userid -> remote ids of the sections the user opted out of. */
    val optOuts = HashMap<String, MutableList<String>>()

    /** userid -> version of the user's carousel, raised by every change. */
    val favoritesVersion = HashMap<String, Int>()

    /** userid -> ids of the users they follow. */
    val followedUsers = HashMap<String, LinkedHashSet<String>>()

    /** userid -> ids of the users they blocked. */
    val blockedUsers = HashMap<String, LinkedHashSet<String>>()

    /** userid -> their boards (TocSection JSON with boardId, rootTopic, subsections, version). */
    val boards = HashMap<String, MutableList<JsonObject>>()

    /** item id -> ids of the users who like it. */
    val likes = HashMap<String, LinkedHashSet<String>>()

    /** item id -> when each user liked it (seconds since the epoch). */
    val likeTimes = HashMap<String, HashMap<String, Long>>()

    /** item id -> its comments (Commentary JSON, type "comment"). */
    val comments = HashMap<String, MutableList<JsonObject>>()

    /** comment id -> each voter's vote on it ("up" or "down"). */
    val votes = HashMap<String, HashMap<String, String>>()

    /** Reports of comments and items: {reporter, oid, commentid, section, type, author}. */
    val flags = mutableListOf<JsonObject>()

    /** Words that make the server find a comment toxic (it asks the author to confirm). */
    val toxicWords = mutableSetOf<String>()

    /** Host names of the fediverse instances the server can log a user in to (lower case). */
    val fediverseInstances = mutableSetOf<String>()

    /** userid -> notifications for them, newest last; [readNotifications] counts the read ones. */
    val notifications = HashMap<String, MutableList<JsonObject>>()
    val readNotifications = HashMap<String, Int>()

    /** userid -> {revision, data: {mutedAuthors, mutedSourceDomains}}. */
    val userStates = HashMap<String, JsonObject>()

    /** userid -> negative preferences ({type, entity, context}). */
    val negativePreferences = HashMap<String, MutableList<JsonObject>>()

    /**
     * Community group remote id -> {remoteid, title, description, members: [userids], items: [ids]};
     * join and leave calls name a group by its remote id (its join target).
     */
    val groups = LinkedHashMap<String, JsonObject>()

    /** userid -> the push tokens registered for them (registerNotification), oldest first. */
    val pushTokens = HashMap<String, LinkedHashSet<String>>()

    /** The envelope SDK's deals -> the static file of each deal's bloom filter. */
    val bloomFilters = LinkedHashMap<String, String>()

    /** The mail the server sent, in order: (to, text). */
    val mail = mutableListOf<Pair<String, String>>()

    /** The issue tracker's issues (jira/...): {id, key, summary, attachments: [{filename, section, items: [ids]}]}. */
    val jiraIssues = mutableListOf<JsonObject>()

    /** Static files served under v1/static/. */
    val staticFiles = LinkedHashMap<String, JsonElement>()

    /** Uploaded image id -> its bytes (JPEG), served under v1/social/image/. */
    val images = LinkedHashMap<String, ByteArray>()

    /** Short link code -> full URL. */
    val shortLinks = LinkedHashMap<String, String>()

    /**
     * The ad server's ads, in the order it serves them: {id, feeds (the feeds it may go in; none:
     * any), ad_type, sub_type, impressionValue, impression_tracking_urls and click_tracking_urls
     * (paths on this server), min_items_before_shown, item (the FeedItem it shows)}.
     */
    val ads = mutableListOf<JsonObject>()

    /** The ad queries received (their form fields), oldest first. */
    val adQueries = mutableListOf<Map<String, List<String>>>()

    /** The metrics posted to the ad server: {metric_value, metric_duration, metric_timestamp}. */
    val adMetrics = mutableListOf<Map<String, String>>()

    /** The ad tracking URLs called, as paths ("/track/impression/ad-1"), oldest first. */
    val trackingHits = mutableListOf<String>()

    /** RSS feed remote id ("flan/rss%2F...") -> {remoteid, url, title, feedType "rss"}: the feeds the server can find by address. */
    val rssFeeds = LinkedHashMap<String, JsonObject>()

    /** Accounts on other services that users can log in to from the app: {service, host, username, password, name}. */
    val serviceAccounts = mutableListOf<JsonObject>()

    private var nextId = 1

    init {
        data.array("users").forEach { val u = it.asJsonObject; users[u.str("userid")!!] = u }
        data.array("topics").forEach { val t = it.asJsonObject; topics[t.str("remoteid")!!] = t }
        data.array("editorialTopics").forEach { editorialTopicIds += it.asString }
        data.array("items").forEach { val i = it.asJsonObject; items[i.str("id")!!] = i }
        data.array("magazines").forEach { val m = it.asJsonObject; magazines[m.str("remoteid")!!] = m }
        data.getAsJsonObject("follows")?.entrySet()?.forEach { (userid, ids) ->
            follows[userid] = ids.asJsonArray.map { it.asString }.toMutableList()
        }
        data.getAsJsonObject("followedUsers")?.entrySet()?.forEach { (userid, ids) ->
            followedUsers[userid] = ids.asJsonArray.mapTo(LinkedHashSet()) { it.asString }
        }
        data.array("ads").forEach { ads += it.asJsonObject }
        data.array("rssFeeds").forEach { val f = it.asJsonObject; rssFeeds[f.str("remoteid")!!] = f }
        data.array("groups").forEach { val g = it.asJsonObject; groups[g.str("remoteid")!!] = g }
        data.array("comments").forEach { val c = it.asJsonObject; comments.getOrPut(c.str("itemId")!!) { mutableListOf() } += c }
        data.array("toxicWords").forEach { toxicWords += it.asString.lowercase() }
        data.array("fediverseInstances").forEach { fediverseInstances += it.asString.lowercase() }
        data.array("serviceAccounts").forEach { serviceAccounts += it.asJsonObject }
        data.getAsJsonObject("static")?.entrySet()?.forEach { (name, content) -> staticFiles[name] = content }
        data.getAsJsonObject("bloomFilters")?.entrySet()?.forEach { (deal, file) -> bloomFilters[deal] = file.asString }
        data.getAsJsonArray("jiraIssues")?.forEach { jiraIssues += it.asJsonObject }
        data.getAsJsonObject("notifications")?.entrySet()?.forEach { (userid, list) ->
            list.asJsonArray.forEach { notify(userid, it.asJsonObject) }
        }
    }

    /** A new id under [prefix], none that the data already uses. */
    fun newId(prefix: String): String =
        generateSequence { "$prefix-${nextId++}" }.first { it !in items && it !in users && it !in magazines }

    fun userByLogin(login: String): JsonObject? =
        users.values.firstOrNull { it.str("username") == login || it.str("email") == login }

    /** The section (topic or magazine) with this remote id, as TopicInfo JSON. */
    fun sectionInfo(remoteid: String): JsonObject? =
        topics[remoteid] ?: magazines[remoteid]?.let { magazineInfo(it) } ?: groups[remoteid]?.let { groupInfo(it) } ?: feedSourceInfo(remoteid)

    /** A community group as a section ("community" feed), its join target its remote id. */
    fun groupInfo(group: JsonObject): JsonObject = JsonObject().apply {
        addProperty("remoteid", group.str("remoteid"))
        addProperty("title", group.str("title"))
        addProperty("description", group.str("description"))
        addProperty("feedType", "community")
        addProperty("imageURL", group.str("imageURL"))
        addProperty("service", "flipboard")
        addProperty("magazineTarget", group.str("remoteid"))
    }

    /** The ids of [group]'s members. */
    fun groupMembers(group: JsonObject): MutableList<String> =
        group.array("members").map { it.asString }.toMutableList()

    fun magazineInfo(magazine: JsonObject): JsonObject = JsonObject().apply {
        addProperty("remoteid", magazine.str("remoteid"))
        addProperty("title", magazine.str("title"))
        addProperty("description", magazine.str("description"))
        addProperty("feedType", "magazine")
        addProperty("service", "flipboard")
        // Flips and edits name a magazine by its target, which here is its remote id.
        addProperty("magazineTarget", magazine.str("remoteid"))
        addProperty("magazineVisibility", magazine.str("magazineVisibility"))
        addProperty("magazineContributorsCanInviteOthers", magazine.str("magazineContributorsCanInviteOthers") == "true")
        addProperty("magazineDateCreated", magazine.get("dateCreated")?.asLong ?: 0L)
        addProperty("magazineDateModified", magazine.get("dateModified")?.asLong ?: 0L)
        addProperty("ownerid", magazine.str("ownerid"))
        val owner = users[magazine.str("ownerid")]
        add("author", JsonObject().apply {
            addProperty("userid", magazine.str("ownerid"))
            addProperty("authorDisplayName", owner?.str("realName"))
            addProperty("authorUsername", owner?.str("username"))
        })
    }

    /** The items of a section, newest first: a topic's items, or a magazine's flips. */
    fun sectionItems(remoteid: String): List<JsonObject> {
        val magazine = magazines[remoteid] ?: groups[remoteid]
        if (magazine == null && topics[remoteid] == null && feedSourceInfo(remoteid) != null) return feedSourceItems(remoteid)
        val list = if (magazine != null) {
            magazine.array("items").mapNotNull { items[it.asString] }
        } else {
            items.values.filter { it.str("sectionID") == remoteid }
        }
        // A magazine's pinned item comes first, the rest newest first.
        val pinnedId = magazine?.str("magazinePinnedItem")
        return list.sortedWith(compareByDescending<JsonObject> { it.str("id") == pinnedId }.thenByDescending { it.get("dateCreated")?.asLong ?: 0L })
    }

    fun userState(userid: String): JsonObject = userStates.getOrPut(userid) {
        JsonObject().apply {
            addProperty("revision", 1)
            add("data", JsonObject().apply {
                add("mutedAuthors", JsonArray())
                add("mutedSourceDomains", JsonArray())
            })
        }
    }

    fun notify(userid: String, notification: JsonObject) {
        if (!notification.has("dateCreated")) notification.addProperty("dateCreated", System.currentTimeMillis() / 1000)
        notifications.getOrPut(userid) { mutableListOf() } += notification
    }

    /** A board (custom feed), an RSS feed or a person's profile, as TopicInfo JSON; null for any other id. */
    fun feedSourceInfo(remoteid: String): JsonObject? {
        rssFeeds[remoteid]?.let { return it }
        board(remoteid)?.let { board ->
            return JsonObject().apply {
                listOf("remoteid", "title", "description", "feedType", "service").forEach { add(it, board.get(it)) }
            }
        }
        val user = profileUserid(remoteid)?.let { users[it] } ?: return null
        return JsonObject().apply {
            addProperty("remoteid", remoteid)
            addProperty("title", user.str("realName"))
            addProperty("feedType", "profile")
            addProperty("service", "flipboard")
        }
    }

    /** The board (of any user) with this remote id. */
    fun board(remoteid: String): JsonObject? = boards.values.flatten().firstOrNull { it.str("remoteid") == remoteid }

    /** The user id a profile's remote id names ("flipboard/user%2F1001" or "flipboard/user/1001"). */
    private fun profileUserid(remoteid: String): String? =
        listOf("flipboard/user%2F", "flipboard/user/").firstOrNull { remoteid.startsWith(it) }?.let { remoteid.removePrefix(it) }

    /**
     * The items of a board, an RSS feed or a profile. A board's are its sections' items that pass
     * its filter (an AND of ANY-of and NONE-of section lists: an item is of a section by its
     * section, its website "flipboard/topic%2Fs:<domain>" or its author's profile), ordered by its
     * ranking: "age" newest first, else ("personalized") items of sections the owner follows first.
     */
    private fun feedSourceItems(remoteid: String): List<JsonObject> {
        val newestFirst = compareByDescending<JsonObject> { it.get("dateCreated")?.asLong ?: 0L }
        profileUserid(remoteid)?.let { userid -> return items.values.filter { it.str("userid") == userid }.sortedWith(newestFirst) }
        val board = board(remoteid) ?: return items.values.filter { it.str("sectionID") == remoteid }.sortedWith(newestFirst)
        val sources = board.array("subsections").mapNotNull { it.asJsonObject.str("remoteid") }
        val all = sources.flatMap { source -> if (board(source) != null) emptyList() else sectionItems(source) }.distinctBy { it.str("id") }
        fun sectionsOf(item: JsonObject): Set<String> = setOfNotNull(
            item.str("sectionID"),
            item.str("sourceDomain")?.let { "flipboard/topic%2Fs:$it" },
            item.str("userid")?.let { "flipboard/user%2F$it" },
            item.str("userid")?.let { "flipboard/user/$it" },
        ) + magazines.values.filter { m -> m.array("items").any { it.asString == item.str("id") } }.mapNotNull { it.str("remoteid") }
        fun passes(filter: JsonObject?, item: JsonObject): Boolean {
            if (filter == null) return true
            val args = filter.array("arguments").map { it.asString }.toSet()
            return when (filter.str("type")) {
                "AND" -> filter.array("expressions").all { passes(it.asJsonObject, item) }
                "ANY" -> args.isEmpty() || sectionsOf(item).any { it in args }
                "NONE" -> sectionsOf(item).none { it in args }
                else -> true
            }
        }
        val filter = board.get("filter")?.takeIf { it.isJsonObject }?.asJsonObject
        val kept = all.filter { passes(filter, it) }.sortedWith(newestFirst)
        if (board.str("ranking") == "age") return kept
        val followed = follows[board.str("ownerid")].orEmpty()
        return kept.sortedBy { if (it.str("sectionID") in followed) 0 else 1 }
    }

    companion object {
        fun parse(json: String): DevServerState = DevServerState(GsonTreeParser.parseString(json).asJsonObject)
    }
}

internal fun JsonObject.str(name: String): String? =
    get(name)?.takeIf { !it.isJsonNull }?.asString

internal fun JsonObject.array(name: String): JsonArray =
    getAsJsonArray(name) ?: JsonArray()

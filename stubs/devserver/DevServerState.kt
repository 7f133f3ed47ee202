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
        data.array("toxicWords").forEach { toxicWords += it.asString.lowercase() }
        data.array("fediverseInstances").forEach { fediverseInstances += it.asString.lowercase() }
        data.getAsJsonObject("static")?.entrySet()?.forEach { (name, content) -> staticFiles[name] = content }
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
        topics[remoteid] ?: magazines[remoteid]?.let { magazineInfo(it) }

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
        val magazine = magazines[remoteid]
        val list = if (magazine != null) {
            magazine.array("items").mapNotNull { items[it.asString] }
        } else {
            items.values.filter { it.str("sectionID") == remoteid }
        }
        return list.sortedByDescending { it.get("dateCreated")?.asLong ?: 0L }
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

    companion object {
        fun parse(json: String): DevServerState = DevServerState(GsonTreeParser.parseString(json).asJsonObject)
    }
}

internal fun JsonObject.str(name: String): String? =
    get(name)?.takeIf { !it.isJsonNull }?.asString

internal fun JsonObject.array(name: String): JsonArray =
    getAsJsonArray(name) ?: JsonArray()

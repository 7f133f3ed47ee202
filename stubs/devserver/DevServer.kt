// Stand-in for the app's content server (the API of flipboard.service.FlipboardApi) and its ad server
// (flipboard.service.FlintApi: ads from the data file, metrics and tracking calls recorded): a small HTTP server on this machine
// (127.0.0.1, any free port) that runs in the same process as the tests and the start command. It
// keeps its state in memory (DevServerState), loaded at start from devserver-data.json (invented
// topics, items, users and a magazine), and answers each endpoint from that state in the JSON shapes
// the app's models read, so a later read shows what a write changed. DevServer.start(context) starts
// it once per process and stores its address as the app's content-server setting (FlapSettings).
// The data's images sit on reserved names (https://images.example/ruth.png): answers give them as
// addresses on this server, which serves each as a plain placeholder (nothing leaves the machine).
package devserver

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import flipboard.service.AppPreferences
import flipboard.service.FlapSettings
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO

object DevServer {

    private const val DATA_FILE = "devserver-data.json"
    private const val FLINT_BASE_URL_KEY = "pref_key_flint_base_url_override"

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private var server: HttpServer? = null
    private var baseUrl: String? = null

    /** The server's state; change it through [edit]. */
    @Volatile
    lateinit var state: DevServerState
        private set

    /**
     * Changes the server's data between requests, as an editor on the real server would (e.g.
     * `DevServer.edit { it.editorialTopicIds += "flipboard/topic%2Fchess" }`).
     */
    @JvmStatic
    fun <T> edit(change: (DevServerState) -> T): T = synchronized(this) { change(state) }

    /**
     * Starts the server (once per process) and stores its address as the content server's base URL
     * in [FlapSettings]. Returns that base URL, e.g. "http://127.0.0.1:40123/".
     */
    @JvmStatic
    @Synchronized
    fun start(context: Context?): String {
        val url = baseUrl ?: startServer()
        FlapSettings.setBaseUrlOverride(url)
        // The ad server is this one too (FlintOverrides' base-URL override, the key its dialog writes), and the issue tracker.
        AppPreferences.preferenceStore.edit().putString(FLINT_BASE_URL_KEY, url).putString(jira.JiraClient.BASE_URL_KEY, url).apply()
        return url
    }

    /** Puts the state back to what the data file holds. */
    @JvmStatic
    fun reset() {
        val fresh = DevServerState.parse(readDataFile())
        synchronized(this) { state = fresh }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        baseUrl = null
    }

    private fun startServer(): String {
        state = DevServerState.parse(readDataFile())
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "devserver").apply { isDaemon = true }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/".also { baseUrl = it }
    }

    /**
     * The data file: a class-path resource when the build copies it there, else the file beside this
     * source under the project (the tests and the start command run from the project's folder).
     */
    private fun readDataFile(): String {
        DevServer::class.java.getResource("/devserver/$DATA_FILE")?.let { return it.readText() }
        System.getProperty("devserver.data")?.let { return File(it).readText() }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            val file = File(dir, "stubs/devserver/$DATA_FILE")
            if (file.isFile) return file.readText()
            dir = dir.parentFile
        }
        throw IOException("devserver: $DATA_FILE not found (run from the project folder)")
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /** One request: its endpoint ("v1/flipboard/recommendBoards"), user, queries and form fields. */
    class Request(
        val method: String,
        val endpoint: String,
        /** The path after the endpoint (the {uid} segment, or a static file name). */
        val rest: List<String>,
        val headers: Map<String, List<String>>,
        val query: Map<String, List<String>>,
        val form: Map<String, List<String>>,
        /** The request's body as sent (inflated), e.g. an uploaded image. */
        val body: ByteArray = ByteArray(0),
    ) {
        /** A query or form value. */
        fun param(name: String): String? = query[name]?.firstOrNull() ?: form[name]?.firstOrNull()

        /** Every value of a repeated query or form parameter. */
        fun params(name: String): List<String> = (query[name] ?: emptyList()) + (form[name] ?: emptyList())

        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

        /**
         * The user the request is for: the uid path segment, else the userid query, else the
         * signed-out user "0".
         */
        val userid: String
            get() {
                val segment = rest.firstOrNull()?.takeIf { it.isNotEmpty() && it != "{uid}" && it != "0" }
                return segment ?: param("userid")?.takeIf { it.isNotEmpty() } ?: "0"
            }
    }

    /** A JSON [body], or raw [bytes] (e.g. an image, its type among the [headers]). */
    class Response(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val request = parse(exchange)
            synchronized(this) { route(request) }
        } catch (e: Exception) {
            Response(500, gson.toJson(failure("server error: ${e.message}")))
        }
        val bytes = response.bytes ?: ownImages(response.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", response.headers["Content-Type"] ?: "application/json; charset=utf-8")
        // The app takes a static file only from its own server, which it knows by this header.
        exchange.responseHeaders.add("X-Flipboard-Server", "devserver")
        response.headers.filterKeys { it != "Content-Type" }.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (response.status == 304) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            exchange.sendResponseHeaders(response.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun parse(exchange: HttpExchange): Request {
        val uri = exchange.requestURI
        val segments = uri.rawPath.trim('/').split('/').map { decodeSegment(it) }
        // Content endpoints are v1/<area>/<name>/<uid> (static files v1/static/<file>); the ad
        // server's are short root paths.
        val endpointLength = when {
            segments.firstOrNull() != "v1" -> segments.size
            segments.getOrNull(1) == "static" -> 2
            else -> minOf(3, segments.size)
        }
        val endpoint = segments.take(endpointLength).joinToString("/")
        val rest = segments.drop(endpointLength)
        val query = parseForm(uri.rawQuery)
        var bodyBytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding")?.contains("deflate") == true) {
            bodyBytes = inflate(bodyBytes)
        }
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(String(bodyBytes, Charsets.UTF_8))
        } else {
            emptyMap()
        }
        return Request(exchange.requestMethod, endpoint, rest, exchange.requestHeaders, query, form, bodyBytes)
    }

    private fun inflate(bytes: ByteArray): ByteArray = try {
        InflaterInputStream(ByteArrayInputStream(bytes)).readBytes()
    } catch (e: IOException) {
        // Raw deflate, without the zlib header.
        InflaterInputStream(ByteArrayInputStream(bytes), Inflater(true)).readBytes()
    }

    private fun parseForm(text: String?): Map<String, List<String>> {
        if (text.isNullOrEmpty()) return emptyMap()
        val map = LinkedHashMap<String, MutableList<String>>()
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val index = pair.indexOf('=')
            val name = URLDecoder.decode(if (index < 0) pair else pair.substring(0, index), "UTF-8")
            val value = if (index < 0) "" else URLDecoder.decode(pair.substring(index + 1), "UTF-8")
            map.getOrPut(name) { mutableListOf() } += value
        }
        return map
    }

    /** A path segment: "+" stands for itself there, not for a space as in a query or form. */
    private fun decodeSegment(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    // ---------------------------------------------------------------------------------------------
    // Endpoints

    private fun route(r: Request): Response = if (r.endpoint.startsWith("track/")) track(r) else if (r.endpoint.startsWith("jira/")) jira(r) else when (r.endpoint) {
        // The first screens: the topics a new user can pick, the content guide and other static files.
        "v1/flipboard/recommendBoards" -> ok(success().apply { add("editorialResults", editorialTopics()) })
        "v1/social/getMyThanksLists" -> thanksLists(r)
        "v1/static" -> staticFile(r)

        // Section feeds.
        "v1/users/updateFeed" -> updateFeed(r)

        // Accounts and the user's own state.
        "v1/flipboard/login" -> login(r)
        "v1/flipboard/connect" -> connect(r)
        "v1/flipboard/requestMagicLink" -> requestMagicLink(r)
        "v1/flipboard/loginWithMagicLink" -> loginWithMagicLink(r)
        "v1/flipboard/loginWithSSOWithToken" -> ssoSignIn(r, create = false)
        "v1/flipboard/connectWithSSOWithToken" -> ssoSignIn(r, create = true)
        "v1/flipboard/serviceLogin" -> serviceLoginPage(r)
        "v1/users/xauthLogin" -> xauthLogin(r)
        "v1/flipboard/changePassword" -> changePassword(r)
        "v1/flipboard/updateEmail" -> updateEmail(r)
        "v1/flipboard/updateAccount" -> updateAccount(r)
        "v1/flipboard/confirmEmail" -> confirmEmail(r)
        "v1/flipboard/logout" -> logout(r)
        "v1/flipboard/userInfo" -> userInfo(r.userid)
        "v1/flipboard/checkUsername" -> checkUsername(r.param("username"))
        "v1/flipboard/checkEmail" -> checkFree("email", r.param("email"))
        "v1/flipboard/checkHost" -> checkHost(r.param("host"))
        "v1/flipboard/updateAccountProfile" -> updateProfile(r)
        "v1/flipboard/uploadImage" -> uploadAvatar(r)
        "v1/social/getState" -> ok(userStateJson(r.userid))
        "v1/social/putState" -> putState(r)
        "v1/flipboard/negativePreferences" -> negativePreference(r)

        // Home carousel (the sections the user follows).
        "v1/userstate/getCarouselFavorites" -> favorites(r.userid)
        "v1/userstate/addCarouselFavorites" -> addFavorites(r)
        "v1/userstate/removeCarouselFavorites" -> removeFavorites(r)
        "v1/userstate/moveCarouselFavorite" -> moveFavorite(r)
        "v1/userstate/optoutCarouselFavorite" -> optOut(r)

        // Boards (custom topic feeds).
        "v1/flipboard/boards" -> boards(r)
        "v1/flipboard/createBoard" -> createBoard(r)
        "v1/flipboard/updateBoard" -> updateBoard(r)
        "v1/flipboard/deleteBoards" -> deleteBoards(r)
        "v1/flipboard/customizeBoard" -> customizeBoard(r)
        "v1/flipboard/addRssFeed" -> addRssFeed(r)
        "v1/flipboard/recommendedFilters" -> recommendedFilters(r)

        // Likes, comments and other social actions.
        "v1/social/like" -> like(r, true)
        "v1/social/unlike" -> like(r, false)
        "v1/social/comments" -> activity(r)
        "v1/social/commentary" -> commentary(r)
        "v1/social/activity" -> activity(r)
        "v1/social/comment" -> comment(r.param("oid"))
        "v1/social/likes" -> likers(r.params("oid"))
        "v1/social/flips" -> flips(r.params("oid"))
        "v1/social/reply" -> reply(r)
        "v1/social/replyRemove" -> removeReply(r)
        "v1/social/follow" -> followUsers(r, true)
        "v1/social/unfollow" -> followUsers(r, false)
        "v1/social/followers" -> followers(r)
        "v1/social/block" -> blockUsers(r, true)
        "v1/social/unblock" -> blockUsers(r, false)
        "v1/social/blocks" -> blocks(r)
        "v1/social/unreadCount" -> unreadCount(r)
        "v1/social/flagItem" -> flag(r)
        "v1/social/vote" -> vote(r)
        "v1/social/sectionSearch" -> search(r)
        "v1/social/shortenURL" -> shorten(r.param("url"))
        "v1/social/shortenSection" -> shortenSection(r)
        "v1/social/lengthenURL" -> lengthen(r.param("url"))
        "v1/social/flip" -> flip(r)
        "v1/social/uploadImage" -> uploadImage(r)
        "v1/social/image" -> image(r)
        "v1/images/placeholder" -> placeholderImage()
        "v1/social/registerNotification" -> registerPushToken(r)
        "v1/community/join" -> joinGroup(r, true)
        "v1/community/unjoin" -> joinGroup(r, false)
        "v1/community/member" -> userGroups(r.param("ownerid") ?: r.userid)
        "v1/community/members" -> groupMembersPage(r)

        // Magazines and flips.
        "v1/curator/magazines" -> magazines(r.param("ownerid") ?: r.userid)
        "v1/curator/contributorMagazines" -> contributorMagazines(r.param("contributorid") ?: r.userid)
        "v1/curator/galleNex" -> createMagazine(r)
        "v1/curator/editMagazine" -> editMagazine(r)
        "v1/curator/destroyMagazine" -> deleteMagazine(r)
        "v1/curator/magazineContributors" -> magazineContributors(r)
        "v1/curator/removeContributor" -> removeContributor(r)

        // The ad server.
        "query" -> adQuery(r)
        "metric" -> adMetric(r)
        "ads/content/v1/url" -> adContent(r)
        "ats/bloomfilters" -> bloomFilters(r)

        else -> Response(404, gson.toJson(failure("unknown endpoint ${r.endpoint}")))
    }

    private fun ok(json: JsonElement) = Response(200, gson.toJson(json))

    // ---------------------------------------------------------------------------------------------
    // The ad server

    /**
     * One ad for the feed's next slot: the ad_override's ad when one is named, else the
     * page_index-th of the ads that may go in this feed (none past the last: no fill). Tracking
     * paths come back as URLs on this server.
     */
    private fun adQuery(r: Request): Response {
        state.adQueries += r.form + r.query
        val feedId = r.param("feed_id")
        val override = r.param("ad_override")
        val candidates = state.ads.filter { ad ->
            val feeds = ad.array("feeds").map { it.asString }
            feeds.isEmpty() || feedId in feeds
        }
        val ad = if (!override.isNullOrEmpty()) {
            state.ads.firstOrNull { it.str("id") == override }
        } else {
            candidates.getOrNull(r.param("page_index")?.toIntOrNull() ?: 0)
        }
        return ok(success().apply {
            add("ads", JsonArray().apply { ad?.let { add(servedAd(it)) } })
        })
    }

    private fun servedAd(ad: JsonObject): JsonObject = ad.deepCopy().apply {
        remove("feeds")
        addProperty("ad_id", ad.str("id"))
        val base = (baseUrl ?: "").trimEnd('/')
        for (key in listOf("impression_tracking_urls", "click_tracking_urls")) {
            val urls = getAsJsonArray(key) ?: continue
            add(key, JsonArray().apply {
                urls.forEach { add(if (it.asString.startsWith("/")) base + it.asString else it.asString) }
            })
        }
        // A video ad's files named by path come back on this server too (the app's player fetches them; no
        // video is kept here: the player gets a 404 and the ad shows without playing).
        getAsJsonObject("item")?.getAsJsonObject("vast")?.getAsJsonObject("ad")?.array("creatives")?.forEach { creative ->
            creative.asJsonObject.getAsJsonObject("linear")?.array("mediaFiles")?.map { it.asJsonObject }
                ?.filter { it.str("url")?.startsWith("/") == true }?.forEach { it.addProperty("url", base + it.str("url")) }
        }
    }

    private fun adMetric(r: Request): Response {
        state.adMetrics += listOf("metric_value", "metric_duration", "metric_timestamp")
            .mapNotNull { key -> r.param(key)?.let { key to it } }.toMap()
        return ok(success())
    }

    /** A tracking URL of an ad (impression, click, ...): recorded, answered empty. */
    private fun track(r: Request): Response {
        state.trackingHits += "/" + (listOf(r.endpoint) + r.rest).joinToString("/")
        return ok(JsonObject())
    }

    private fun success(): JsonObject = JsonObject().apply {
        addProperty("success", true)
        addProperty("code", 200)
        addProperty("time", System.currentTimeMillis() / 1000)
    }

    private fun failure(message: String, code: Int = 0): JsonObject = JsonObject().apply {
        addProperty("success", false)
        addProperty("errorcode", code)
        addProperty("errormessage", message)
        addProperty("time", System.currentTimeMillis() / 1000)
    }

    private fun editorialTopics(): JsonArray = JsonArray().apply {
        state.editorialTopicIds.mapNotNull { state.topics[it] }.forEach { add(it.deepCopy()) }
    }

    /** The sections [ids] as a list of topics names them: a magazine's author by name. */
    private fun topicList(ids: Iterable<String>): JsonArray = JsonArray().apply {
        ids.mapNotNull { state.sectionInfo(it)?.deepCopy() }.forEach { info ->
            (info.get("author") as? JsonObject)?.let { info.addProperty("author", it.str("authorDisplayName")) }
            add(info)
        }
    }

    // --- static files

    private fun staticFile(r: Request): Response {
        val name = r.rest.joinToString("/")
        val content = state.staticFiles[name]
            ?: return Response(404, gson.toJson(failure("no static file $name")))
        val body = gson.toJson(content)
        val etag = "\"" + Integer.toHexString(body.hashCode()) + "\""
        if (r.header("If-None-Match") == etag) {
            return Response(304, "", mapOf("ETag" to etag))
        }
        return Response(200, body, mapOf("ETag" to etag))
    }

    // --- feeds

    /**
     * The items of the requested sections (comma-separated ids), newest first, each with the user's
     * like and the counts. Streamed requests get a run of JSON values: each item, then one
     * "metadata" value per section with its title and the next page key; nostream=1 gets one object
     * with the items. limit and pageKey (an offset) page through a section.
     */
    private fun updateFeed(r: Request): Response {
        val userid = r.userid
        val limit = r.param("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val offset = r.param("pageKey")?.toIntOrNull() ?: 0
        val sectionIds = r.param("sections").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val items = JsonArray()
        val metadata = JsonArray()
        for (sectionId in sectionIds) {
            val all = when (sectionId) {
                NOTIFICATIONS_SECTION -> notificationFeed(userid)
                COVER_STORIES_SECTION -> coverStories(userid)
                else -> state.sectionItems(sectionId).filterNot { isMuted(userid, it) }
            }
            val page = all.drop(offset).take(limit)
            val pinnedId = state.magazines[sectionId]?.str("magazinePinnedItem")
            page.forEach { item -> items.add(itemForUser(item, userid).apply { if (item.str("id") == pinnedId) addProperty("pinned", true) }) }
            metadata.add(JsonObject().apply {
                addProperty("type", "metadata")
                addProperty("sectionID", sectionId)
                addProperty("title", state.sectionInfo(sectionId)?.str("title"))
                addProperty("feedType", state.sectionInfo(sectionId)?.str("feedType"))
                state.sectionInfo(sectionId)?.let { info ->
                    addProperty("canShare", info.str("magazineVisibility") != "private")
                    addProperty("magazineTarget", info.str("magazineTarget"))
                }
                subsectionTabs(sectionId)?.let { add("sidebarGroups", it) }
                state.groups[sectionId]?.let { addGroupMetadata(this, it, userid) }
                if (offset + limit < all.size) addProperty("pageKey", (offset + limit).toString())
            })
        }
        if (r.param("nostream") == "1") {
            return ok(success().apply {
                add("items", items)
                add("metadata", metadata)
            })
        }
        val body = StringBuilder()
        items.forEach { body.append(gson.toJson(it)).append('\n') }
        metadata.forEach { body.append(gson.toJson(it)).append('\n') }
        return Response(200, body.toString())
    }

    private fun isMuted(userid: String, item: JsonObject): Boolean {
        val data = state.userState(userid).getAsJsonObject("data")
        val domains = data.array("mutedSourceDomains").map { it.asString }
        if (item.str("sourceDomain") in domains) return true
        return data.array("mutedAuthors").any {
            val author = it.asJsonObject
            author.str("authorID") == item.str("userid") && author.str("serviceName") == item.str("service")
        }
    }

    private fun itemForUser(item: JsonObject, userid: String): JsonObject = item.deepCopy().apply {
        val id = item.str("id")!!
        val liked = state.likes[id]?.contains(userid) == true
        addProperty("socialActivityId", id)
        // Likes are possible on every item; canUnlike tells the user's own like.
        addProperty("canLike", true)
        addProperty("canUnlike", liked)
        addProperty("canFetchCommentary", true)
        addProperty("canReply", true)
        // An item with a link may be shared and flipped.
        addProperty("canShareLink", item.str("sourceURL") != null)
        addProperty("likeCount", state.likes[id]?.size ?: 0)
        addProperty("commentCount", state.comments[id]?.size ?: 0)
    }

    // --- accounts

    private fun userInfoJson(user: JsonObject): JsonObject = success().apply {
        addProperty("userid", user.str("userid"))
        addProperty("username", user.str("username"))
        addProperty("realName", user.str("realName"))
        addProperty("email", user.str("email"))
        addProperty("description", user.str("description"))
        addProperty("image", user.str("image"))
        addProperty("hasToc", !state.follows[user.str("userid")].isNullOrEmpty())
        // The magazines the user owns.
        add("magazines", JsonArray().apply { state.magazines.values.filter { it.str("ownerid") == user.str("userid") }.forEach { add(state.magazineInfo(it)) } })
        // The user's accounts: the app's own ("flipboard") with the profile on it.
        add("myServices", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("service", "flipboard")
                addProperty("userid", user.str("userid"))
                addProperty("screenname", user.str("username"))
                addProperty("name", user.str("realName"))
                addProperty("email", user.str("email"))
                addProperty("profileImage", user.str("image"))
                addProperty("description", user.str("description"))
                addProperty("confirmedEmail", user.get("confirmedEmail")?.asBoolean ?: true)
            })
            // The other services the user logged in to from the app (serviceLoginPage).
            user.getAsJsonObject("services")?.entrySet()?.forEach { add(it.value.deepCopy()) }
        })
    }

    private fun login(r: Request): Response {
        val user = state.userByLogin(r.param("username").orEmpty())
        if (user == null || user.str("password") != r.param("password")) {
            // 1102: not authorized (the app reads it as a refused login).
            return ok(failure("The username or password is not right.", 1102))
        }
        r.param("udid")?.let { state.sessions[it] = user.str("userid")!! }
        return ok(userInfoJson(user))
    }

    /**
     * Sign-up: a new account from email, name and password (a taken email or an empty email or
     * password is refused), signed in on the device at once.
     */
    private fun connect(r: Request): Response {
        val email = r.param("email")?.trim().orEmpty()
        val password = r.param("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            return ok(failure("An email and a password are needed.", 1104))
        }
        if (!email.contains('@')) return ok(failure("That is not an email address.", 1105))
        if (state.users.values.any { it.str("email").equals(email, ignoreCase = true) }) {
            return ok(failure("That email is taken.", 1103))
        }
        val userid = state.newId("user")
        val base = email.substringBefore('@').filter { it.isLetterOrDigit() }.ifEmpty { "user" }.lowercase()
        var username = base
        var n = 1
        while (state.users.values.any { it.str("username") == username }) username = base + n++
        val user = JsonObject().apply {
            addProperty("userid", userid)
            addProperty("username", username)
            addProperty("realName", r.param("realName")?.takeIf { it.isNotBlank() } ?: username)
            addProperty("email", email)
            addProperty("password", password)
            addProperty("description", "")
            // A new address is confirmed through the link the server mails.
            addProperty("confirmedEmail", false)
        }
        state.users[userid] = user
        r.param("udid")?.let { state.sessions[it] = userid }
        return ok(userInfoJson(user))
    }

    /** Mails a one-time login link (its token kept here) to a known address. */
    private fun requestMagicLink(r: Request): Response {
        val user = state.userByLogin(r.param("email").orEmpty())
            ?: return ok(failure("No account has that email.", 1102))
        val token = state.newId("link")
        user.addProperty("magicLinkToken", token)
        // The mail holds the link that opens the app's account screen with the address and the token.
        user.addProperty("mailedLoginLink", "flipboard://magiclink?email=" + java.net.URLEncoder.encode(user.str("email"), "UTF-8") + "&token=" + token)
        state.mail += user.str("email")!! to user.str("mailedLoginLink")!!
        return ok(success())
    }

    private fun loginWithMagicLink(r: Request): Response {
        val user = state.userByLogin(r.param("email").orEmpty())
        val token = r.param("token")
        if (user == null || token.isNullOrEmpty() || user.str("magicLinkToken") != token) {
            return ok(failure("That login link is not valid.", 1107))
        }
        user.remove("magicLinkToken")
        r.param("udid")?.let { state.sessions[it] = user.str("userid")!! }
        return ok(userInfoJson(user))
    }

    private fun changePassword(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Not signed in", 1100))
        if (user.str("password") != r.param("password")) {
            return ok(failure("The current password is not right.", 1102))
        }
        val newPassword = r.param("newPassword").orEmpty()
        if (newPassword.length < 6) return ok(failure("The new password is too short.", 1106))
        user.addProperty("password", newPassword)
        return ok(success())
    }

    /** A new address for the account; it stays unconfirmed until the mailed link is followed. */
    private fun updateEmail(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Not signed in", 1100))
        val email = r.param("email")?.trim().orEmpty()
        setEmail(user, email)?.let { return it }
        return ok(success().apply { addProperty("result", email) })
    }

    /** The account's email changed, with its password to prove it is the owner's. */
    private fun updateAccount(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Not signed in", 1100))
        if (user.str("password") != r.param("password")) {
            return ok(failure("The password is not right.", 1102))
        }
        setEmail(user, r.param("email")?.trim().orEmpty())?.let { return it }
        return ok(userInfoJson(user))
    }

    /** Gives the account a new, unconfirmed address; the refusal when it is no address or another account's. */
    private fun setEmail(user: JsonObject, email: String): Response? {
        if (!email.contains('@')) return ok(failure("That is not an email address.", 1105))
        if (state.users.values.any { it !== user && it.str("email").equals(email, ignoreCase = true) }) {
            return ok(failure("That email is taken.", 1103))
        }
        user.addProperty("email", email)
        user.addProperty("confirmedEmail", false)
        return null
    }

    /** Sends the confirmation mail again (nothing is mailed here; the address stays unconfirmed). */
    private fun confirmEmail(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Not signed in", 1100))
        return ok(success().apply { addProperty("result", user.str("email")) })
    }

    private fun logout(r: Request): Response {
        r.param("udid")?.let { state.sessions.remove(it) }
        return ok(success())
    }

    private fun userInfo(userid: String): Response {
        val user = state.users[userid] ?: return ok(failure("No such user", 1100))
        return ok(userInfoJson(user))
    }

    /** A username check answers the name asked about and whether nobody has it yet. */
    private fun checkUsername(value: String?): Response {
        if (value.isNullOrBlank()) return ok(failure("username is empty"))
        val taken = state.users.values.any { it.str("username").equals(value, ignoreCase = true) }
        return ok(success().apply {
            addProperty("username", value)
            addProperty("available", !taken)
        })
    }

    /** Whether [host] is a fediverse instance this server logs in to (a leading "https://" or "@" and a trailing "/" are ignored). */
    private fun checkHost(host: String?): Response {
        if (host.isNullOrBlank()) return ok(failure("host is empty"))
        val name = host.trim().lowercase().removePrefix("https://").removePrefix("http://").removePrefix("@").trimEnd('/')
        return ok(if (name in state.fediverseInstances) success() else failure("$host is not an instance we can log in to."))
    }

    private fun checkFree(field: String, value: String?): Response {
        if (value.isNullOrBlank()) return ok(failure("$field is empty"))
        val taken = state.users.values.any { it.str(field).equals(value, ignoreCase = true) }
        return ok(if (taken) failure("That $field is taken.", 1102) else success())
    }

    private fun updateProfile(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Not signed in", 1100))
        for (field in listOf("realName", "image", "description", "username")) {
            r.param(field)?.let { user.addProperty(field, it) }
        }
        return ok(userInfoJson(user))
    }

    private fun userStateJson(userid: String): JsonObject {
        val stored = state.userState(userid)
        return success().apply {
            addProperty("userid", userid.toLongOrNull() ?: 0L)
            addProperty("revision", stored.get("revision").asInt)
            add("state", JsonObject().apply { add("data", stored.get("data").deepCopy()) })
        }
    }

    /** A write names the revision it was based on; an older one is refused so no change is lost. */
    private fun putState(r: Request): Response {
        val userid = r.userid
        val stored = state.userState(userid)
        val current = stored.get("revision").asInt
        val based = r.param("revision")?.toIntOrNull()
        if (based != null && based != current) {
            return ok(failure("The state changed since revision $based", 1107).apply {
                addProperty("revision", current)
            })
        }
        val data = r.param("data")?.let { com.google.gson.JsonParser.parseString(it) }
        if (data == null || !data.isJsonObject) return ok(failure("No state data"))
        stored.add("data", data)
        stored.addProperty("revision", current + 1)
        return ok(userStateJson(userid))
    }

    private fun negativePreference(r: Request): Response {
        val list = state.negativePreferences.getOrPut(r.userid) { mutableListOf() }
        val entry = JsonObject().apply {
            addProperty("type", r.param("type"))
            addProperty("entity", r.param("entity"))
            addProperty("context", r.param("context"))
        }
        if (r.param("undo") == "true") list.remove(entry) else if (entry !in list) list += entry
        return ok(success())
    }

    // --- carousel

    private fun favoritesJson(userid: String): JsonObject = success().apply {
        add("favorites", topicList(state.follows[userid].orEmpty()))
        add("optOuts", topicList(state.optOuts[userid].orEmpty()))
        addProperty("version", state.favoritesVersion[userid] ?: 1)
    }

    private fun favorites(userid: String) = ok(favoritesJson(userid))

    /** A change based on an older carousel version is refused. */
    private fun versionConflict(r: Request): Response? {
        val version = r.param("version")?.toIntOrNull() ?: return null
        val current = state.favoritesVersion[r.userid] ?: 1
        return if (version != current) ok(failure("Carousel changed (version $current)", 1107)) else null
    }

    private fun bumpFavorites(userid: String) {
        state.favoritesVersion[userid] = (state.favoritesVersion[userid] ?: 1) + 1
    }

    private fun addFavorites(r: Request): Response {
        versionConflict(r)?.let { return it }
        val list = state.follows.getOrPut(r.userid) { mutableListOf() }
        val ids = r.params("sections") + listOfNotNull(r.param("sectionId"))
        ids.filterNot { it in list }.forEach { list += it }
        bumpFavorites(r.userid)
        return favorites(r.userid)
    }

    private fun removeFavorites(r: Request): Response {
        versionConflict(r)?.let { return it }
        state.follows[r.userid]?.removeAll(r.params("sections").toSet())
        bumpFavorites(r.userid)
        return favorites(r.userid)
    }

    private fun moveFavorite(r: Request): Response {
        versionConflict(r)?.let { return it }
        val list = state.follows[r.userid] ?: return ok(failure("Nothing to move"))
        val from = r.param("fromIndex")?.toIntOrNull() ?: -1
        val to = r.param("toIndex")?.toIntOrNull() ?: -1
        if (from !in list.indices || to !in list.indices) return ok(failure("Index out of range"))
        list.add(to, list.removeAt(from))
        bumpFavorites(r.userid)
        return favorites(r.userid)
    }

    private fun optOut(r: Request): Response {
        val list = state.optOuts.getOrPut(r.userid) { mutableListOf() }
        r.params("removeSections").filterNot { it in list }.forEach { list += it }
        list.removeAll(r.params("addSections").toSet())
        bumpFavorites(r.userid)
        return favorites(r.userid)
    }

    // --- boards

    private fun boards(r: Request): Response {
        val all = state.boards[r.userid].orEmpty()
        val wanted = r.param("boardIds")?.split(',')?.map { it.trim() }
        // A board is asked for by its board id or by its remote id (the custom feed screens use the section's id).
        val list = if (wanted == null) all else all.filter { it.str("boardId") in wanted || it.str("remoteid") in wanted }
        return ok(success().apply { add("results", JsonArray().apply { list.forEach { add(it.deepCopy()) } }) })
    }

    private fun boardResponse(board: JsonObject) =
        ok(success().apply { add("results", JsonArray().apply { add(board.deepCopy()) }) })

    private fun createBoard(r: Request): Response {
        val title = r.param("title") ?: return ok(failure("A board needs a title"))
        val boardId = state.newId("board")
        val rootTopic = r.param("rootTopic")?.let { state.sectionInfo(it) }
        val board = JsonObject().apply {
            addProperty("boardId", boardId)
            addProperty("remoteid", "flipboard/board%2F$boardId")
            addProperty("title", title)
            addProperty("description", r.param("description"))
            addProperty("feedType", "board")
            addProperty("service", "flipboard")
            addProperty("version", 1)
            addProperty("ownerid", r.userid)
            addProperty("ranking", r.param("ranking") ?: "personalized")
            boardFilter(r)?.let { add("filter", it) }
            rootTopic?.let { add("rootTopic", it.deepCopy()) }
            add("subsections", topicList((listOfNotNull(rootTopic?.str("remoteid")) + r.params("addSection")).distinct()))
        }
        state.boards.getOrPut(r.userid) { mutableListOf() } += board
        // The new board is one of the user's sections (listed in Following), as a followed topic is.
        state.follows.getOrPut(r.userid) { mutableListOf() } += "flipboard/board%2F$boardId"
        return boardResponse(board)
    }

    private fun updateBoard(r: Request): Response {
        val board = state.boards[r.userid]?.firstOrNull { it.str("boardId") == r.param("boardId") }
            ?: return ok(failure("No such board"))
        val version = board.get("version").asInt
        if (r.param("version")?.toIntOrNull()?.let { it != version } == true) {
            return ok(failure("The board changed (version $version)", 1107))
        }
        r.param("title")?.let { board.addProperty("title", it) }
        r.param("description")?.let { board.addProperty("description", it) }
        r.param("ranking")?.let { board.addProperty("ranking", it) }
        boardFilter(r)?.let { board.add("filter", it) }
        val ids = board.array("subsections").map { it.asJsonObject.str("remoteid")!! }.toMutableList()
        (r.params("addSection") + r.params("addMagazines")).filterNot { it in ids }.forEach { ids += it }
        ids.removeAll(r.params("removeSection").toSet())
        board.add("subsections", topicList(ids))
        // The topics left out of the board, as the app reads them (excludedSubsections: topics; an
        // id the data does not describe goes as its id alone).
        val exclusions = board.array("excludedSubsections").map { it.asJsonObject.str("remoteid")!! }.toMutableSet()
        exclusions += r.params("addExclusion")
        exclusions -= r.params("removeExclusion").toSet()
        board.add("excludedSubsections", JsonArray().apply {
            exclusions.forEach { id -> add(state.sectionInfo(id)?.deepCopy() ?: JsonObject().apply { addProperty("remoteid", id) }) }
        })
        board.addProperty("version", version + 1)
        return boardResponse(board)
    }

    private fun deleteBoards(r: Request): Response {
        val ids = r.params("boardId").toSet()
        state.boards[r.userid]?.removeAll { it.str("boardId") in ids }
        return ok(success())
    }

    private fun customizeBoard(r: Request): Response {
        val root = r.param("topicId")
        val group = JsonObject().apply {
            addProperty("title", "Related topics")
            add("topics", topicList(state.topics.keys.filter { it != root }))
        }
        return ok(success().apply { add("groups", JsonArray().apply { add(group) }) })
    }

    // --- social

    private fun like(r: Request, liked: Boolean): Response {
        val oid = r.param("oid") ?: return ok(failure("No item"))
        val item = state.items[oid] ?: findComment(oid) ?: return ok(failure("No such item"))
        val likers = state.likes.getOrPut(oid) { LinkedHashSet() }
        if (liked && likers.add(r.userid)) {
            state.likeTimes.getOrPut(oid) { HashMap() }[r.userid] = System.currentTimeMillis() / 1000
            item.str("userid")?.takeIf { it != r.userid }?.let { author ->
                state.notify(author, JsonObject().apply {
                    addProperty("type", "like")
                    addProperty("userid", r.userid)
                    addProperty("oid", oid)
                })
            }
        } else if (!liked) {
            likers.remove(r.userid)
        }
        return ok(success())
    }

    private fun commentaryItem(oid: String): JsonObject = JsonObject().apply {
        addProperty("id", oid)
        val comments = state.comments[oid].orEmpty()
        val likers = state.likes[oid].orEmpty()
        addProperty("likeCount", likers.size)
        addProperty("commentCount", comments.size)
        addProperty("shareCount", flipsOf(oid).size)
        add("commentary", JsonArray().apply {
            comments.forEach { add(it.deepCopy()) }
            likers.forEach { add(likeEntry(oid, it)) }
        })
    }

    private fun reply(r: Request): Response {
        val oid = r.param("oid") ?: return ok(failure("No item"))
        val text = r.param("text")?.takeIf { it.isNotBlank() } ?: return ok(failure("Empty comment"))
        val user = state.users[r.userid] ?: return ok(failure("Sign in to comment", 1100))
        // A comment with a word the server finds toxic is refused until the author confirms it.
        val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}']+"))
        if (r.param("force") != "true" && words.any { it in state.toxicWords }) {
            return ok(failure("This comment may be hurtful to others", 1108))
        }
        val comment = JsonObject().apply {
            // An activity id, which the app fetches (with the comment's likes) from a group's ids.
            addProperty("id", state.newId("activity-comment"))
            addProperty("type", "comment")
            addProperty("service", "flipboard")
            addProperty("userid", r.userid)
            addProperty("authorUsername", user.str("username"))
            addProperty("authorDisplayName", user.str("realName"))
            addProperty("text", text)
            addProperty("parent", r.param("parent"))
            addProperty("dateCreated", System.currentTimeMillis() / 1000)
            add("sectionLinks", mentionLinks(r.params("link"), text))
        }
        // A reply names the comment it answers as its oid: it goes with that comment's item.
        val answered = if (state.items.containsKey(oid)) null else findComment(oid)
        if (answered != null) comment.addProperty("parent", oid)
        val itemId = answered?.str("itemId") ?: oid
        comment.addProperty("itemId", itemId)
        state.comments.getOrPut(itemId) { mutableListOf() } += comment
        state.items[itemId]?.str("userid")?.takeIf { it != r.userid }?.let { author ->
            state.notify(author, JsonObject().apply {
                addProperty("type", "comment")
                addProperty("userid", r.userid)
                addProperty("oid", itemId)
            })
        }
        return ok(success().apply { add("result", JsonObject().apply { addProperty("id", comment.str("id")) }) })
    }

    private fun removeReply(r: Request): Response {
        val commentId = r.param("oid")
        val list = state.comments[r.param("target")]?.takeIf { l -> l.any { it.str("id") == commentId } }
            ?: state.comments.values.firstOrNull { l -> l.any { it.str("id") == commentId } }
            ?: return ok(failure("No such comment"))
        val removed = list.removeAll { it.str("id") == commentId && it.str("userid") == r.userid }
        return ok(if (removed) success() else failure("No such comment of yours"))
    }

    /** The stored comment with this id, on any item. */
    private fun findComment(id: String?): JsonObject? =
        state.comments.values.asSequence().flatten().firstOrNull { it.str("id") == id }

    /**
     * The links of a comment's mentions: each "userid:start:length" (or the same as JSON, userid
     * and location) becomes a link to that user's profile over those words of [text].
     */
    private fun mentionLinks(values: List<String>, text: String): JsonArray = JsonArray().apply {
        values.forEach { value ->
            val (userid, start, length) = if (value.trimStart().startsWith("{")) {
                val json = com.google.gson.JsonParser.parseString(value).asJsonObject
                val location = json.getAsJsonArray("location")
                Triple(json.str("userid"), location?.get(0)?.asInt, location?.get(1)?.asInt)
            } else {
                val parts = value.split(':')
                Triple(parts.getOrNull(0), parts.getOrNull(1)?.toIntOrNull(), parts.getOrNull(2)?.toIntOrNull())
            }
            if (userid == null || start == null || length == null || start < 0 || start + length > text.length) return@forEach
            add(userLink(userid).apply {
                addProperty("type", "user")
                addProperty("userID", userid)
                addProperty("userid", userid)
                addProperty("authorDisplayName", state.users[userid]?.str("realName"))
                add("textRange", JsonArray().apply { add(start); add(length) })
            })
        }
    }

    /** A stored comment as an activity entry, with its replies among [all] as children. */
    private fun activityEntry(comment: JsonObject, all: List<JsonObject>, viewer: String? = null): JsonObject = comment.deepCopy().apply {
        val id = comment.str("id")
        val replies = all.filter { it.str("parent") == id }
        add("ids", JsonArray().apply { add(id) })
        add("children", JsonArray().apply { replies.forEach { add(activityEntry(it, all, viewer)) } })
        // The asking user's own vote on the comment, when they voted.
        if (id != null && viewer != null) state.votes[id]?.get(viewer)?.let { addProperty("vote", it) }
        addProperty("childCount", replies.size)
    }

    private fun likeEntry(oid: String, userid: String) = JsonObject().apply {
        addProperty("id", "like-$oid-$userid")
        addProperty("type", "like")
        addProperty("service", "flipboard")
        addProperty("userid", userid)
        addProperty("authorUsername", state.users[userid]?.str("username"))
        addProperty("authorDisplayName", state.users[userid]?.str("realName"))
        add("sectionLinks", JsonArray().apply { add(userLink(userid)) })
        state.likeTimes[oid]?.get(userid)?.let { addProperty("dateCreated", it) }
    }

    /**
     * The activity on [oid] (an item, or a comment's thread): its comments (replies nested), which
     * the comment screen lists as they come (likes are in "commentary" and the likes answer).
     * [count] and [pageKey] (an offset) page through the top-level comments. Its ids are [oid] and
     * its thread's comments, whose own activity (their likes) the app fetches by these ids.
     */
    private fun activityGroup(oid: String, count: Int?, pageKey: String?, viewer: String? = null): JsonObject {
        val all = state.comments[oid] ?: findComment(oid)?.let { c -> state.comments.values.first { c in it } }.orEmpty()
        val isThread = state.comments[oid] == null && findComment(oid) != null
        val top = all.filter { c -> if (isThread) c.str("parent") == oid else c.str("parent").let { it == null || it == oid || findCommentIn(all, it) == null } }
        val offset = pageKey?.toIntOrNull() ?: 0
        val page = if (count != null) top.drop(offset).take(count) else top.drop(offset)
        val next = offset + page.size
        return commentaryItem(oid).apply {
            add("ids", JsonArray().apply { add(oid); all.forEach { add(it.str("id")) } })
            add("items", JsonArray().apply {
                page.forEach { add(activityEntry(it, all, viewer)) }
            })
            if (next < top.size) addProperty("pageKey", next.toString())
        }
    }

    private fun findCommentIn(list: List<JsonObject>, id: String): JsonObject? = list.firstOrNull { it.str("id") == id }

    private fun activity(r: Request): Response {
        val count = r.param("count")?.toIntOrNull()
        val pageKey = r.param("pageKey")
        val ids = r.param("activityType")?.let { listOf(it) } ?: r.params("oid")
        return ok(success().apply {
            add("items", JsonArray().apply { ids.forEach { add(activityGroup(it, count, pageKey, r.userid)) } })
        })
    }

    private fun comment(id: String?): Response {
        val comment = findComment(id) ?: return ok(failure("No such comment"))
        val all = state.comments.values.first { comment in it }
        return ok(success().apply {
            add("items", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("id", id)
                    add("ids", JsonArray().apply { add(id) })
                    add("items", JsonArray().apply { add(activityEntry(comment, all)) })
                })
            })
        })
    }

    /** Who likes each id. */
    private fun likers(oids: List<String>): Response = ok(success().apply {
        add("items", JsonArray().apply {
            oids.forEach { oid ->
                add(JsonObject().apply {
                    addProperty("id", oid)
                    add("commentary", JsonArray().apply { state.likes[oid].orEmpty().forEach { add(likeEntry(oid, it)) } })
                })
            }
        })
    })

    /**
     * The magazines that hold [oid] or a flip of it (a flip is a copy of the item, with its page's
     * sourceURL), each with the item it holds.
     */
    private fun flipsOf(oid: String): List<Pair<JsonObject, JsonObject?>> {
        val url = state.items[oid]?.str("sourceURL")
        return state.magazines.values.mapNotNull { m ->
            m.array("items").map { it.asString }
                .firstOrNull { it == oid || (url != null && state.items[it]?.str("sourceURL") == url) }
                ?.let { m to state.items[it] }
        }
    }

    /** Who flipped each item, and into which magazine (with when: the held item's date), as [flipsOf]. */
    private fun flips(oids: List<String>): Response = ok(success().apply {
        add("items", JsonArray().apply {
            oids.forEach { oid ->
                add(JsonObject().apply {
                    addProperty("id", oid)
                    add("commentary", JsonArray().apply {
                        flipsOf(oid).forEach { (m, held) ->
                            val owner = m.str("ownerid") ?: return@forEach
                            add(JsonObject().apply {
                                addProperty("id", "flip-$oid-${m.str("remoteid")}")
                                held?.get("dateCreated")?.let { add("dateCreated", it) }
                                addProperty("type", "share")
                                addProperty("service", "flipboard")
                                addProperty("userid", owner)
                                addProperty("authorUsername", state.users[owner]?.str("username"))
                                addProperty("authorDisplayName", state.users[owner]?.str("realName"))
                                add("sectionLinks", JsonArray().apply {
                                    add(JsonObject().apply {
                                        addProperty("type", "magazine")
                                        addProperty("feedType", "magazine")
                                        addProperty("remoteid", m.str("remoteid"))
                                        addProperty("title", m.str("title"))
                                    })
                                })
                            })
                        }
                    })
                })
            }
        })
    })

    /** A report of an item or a comment, kept for the editors. */
    private fun flag(r: Request): Response {
        val oid = r.param("oid") ?: return ok(failure("No item"))
        state.flags += JsonObject().apply {
            addProperty("reporter", r.userid)
            addProperty("oid", oid)
            addProperty("commentid", r.param("commentid"))
            addProperty("section", r.param("section"))
            addProperty("type", r.param("type"))
            addProperty("author", r.param("author"))
        }
        return ok(success())
    }

    /** The asking user's vote on the comment oid: "up", "down", or "none" to take it back. */
    private fun vote(r: Request): Response {
        val commentId = r.param("oid") ?: return ok(failure("No comment"))
        findComment(commentId) ?: return ok(failure("No such comment"))
        if (state.users[r.userid] == null) return ok(failure("Sign in to vote", 1100))
        val votes = state.votes.getOrPut(commentId) { HashMap() }
        when (val vote = r.param("vote")) {
            "up", "down" -> votes[r.userid] = vote
            "none" -> votes.remove(r.userid)
            else -> return ok(failure("Unknown vote"))
        }
        return ok(success())
    }

    private fun followUsers(r: Request, follow: Boolean): Response {
        val set = state.followedUsers.getOrPut(r.userid) { LinkedHashSet() }
        for (target in r.params("serviceUserid")) {
            if (follow && set.add(target)) {
                state.notify(target, JsonObject().apply {
                    addProperty("type", "follow")
                    addProperty("userid", r.userid)
                })
            } else if (!follow) {
                set.remove(target)
            }
        }
        return ok(success())
    }

    private fun userLink(userid: String): JsonObject = JsonObject().apply {
        addProperty("type", "user")
        addProperty("service", "flipboard")
        addProperty("userID", userid)
        addProperty("username", state.users[userid]?.str("username"))
        addProperty("title", state.users[userid]?.str("realName"))
        addProperty("remoteid", "flipboard/user%2F$userid")
    }

    private fun followers(r: Request): Response {
        val target = r.param("serviceUserid") ?: r.userid
        val ids = state.followedUsers.filter { target in it.value }.keys.sorted()
        return ok(success().apply { add("items", JsonArray().apply { ids.forEach { add(userLink(it)) } }) })
    }

    private fun blockUsers(r: Request, block: Boolean): Response {
        val set = state.blockedUsers.getOrPut(r.userid) { LinkedHashSet() }
        r.params("serviceUserid").forEach { if (block) set.add(it) else set.remove(it) }
        return ok(success())
    }

    private fun blocks(r: Request): Response = ok(success().apply {
        add("items", JsonArray().apply { state.blockedUsers[r.userid].orEmpty().forEach { add(userLink(it)) } })
    })

    private fun unreadCount(r: Request): Response {
        val all = state.notifications[r.userid].orEmpty().size
        return ok(success().apply { addProperty("unreadCount", all - (state.readNotifications[r.userid] ?: 0)) })
    }

    /**
     * Topics and magazines whose title contains the query. nostream=true answers one object with a
     * "stream" of categories; otherwise each category is its own JSON value.
     */
    private fun search(r: Request): Response {
        val q = r.param("q").orEmpty().trim()
        fun matches(title: String?) = q.isNotEmpty() && title?.contains(q, ignoreCase = true) == true
        fun resultItem(info: JsonObject, category: String) = JsonObject().apply {
            addProperty("remoteid", info.str("remoteid"))
            addProperty("title", info.str("title"))
            addProperty("feedType", info.str("feedType"))
            addProperty("category", category)
            addProperty("categoryList", category)
            addProperty("categoryTitle", category.replaceFirstChar { it.uppercase() } + "s")
            // A person found: who they are, for a mention.
            info.str("userid")?.let { addProperty("userid", it) }
            info.str("username")?.let { addProperty("username", it) }
        }
        fun category(name: String, found: List<JsonObject>) = JsonObject().apply {
            addProperty("category", name)
            addProperty("categoryTitle", name.replaceFirstChar { it.uppercase() } + "s")
            add("searchResultItems", JsonArray().apply { found.forEach { add(resultItem(it, name)) } })
        }
        val max = r.param("aggregate_result_count")?.toIntOrNull() ?: Int.MAX_VALUE
        val onlyType = r.param("see_more")
        val categories = listOf(
            category("topic", state.topics.values.filter { matches(it.str("title")) }.take(max)),
            category("magazine", state.magazines.values.filter { matches(it.str("title")) }
                .map { state.magazineInfo(it) }.take(max)),
            category("profile", state.users.values.filter { matches(it.str("realName")) || matches(it.str("username")) }
                .map { user ->
                    JsonObject().apply {
                        addProperty("remoteid", "flipboard/user%2F${user.str("userid")}")
                        addProperty("title", user.str("realName"))
                        addProperty("feedType", "profile")
                        addProperty("userid", user.str("userid"))
                        addProperty("username", user.str("username"))
                    }
                }.take(max)),
        ).filter { onlyType == null || it.str("category") == onlyType }
            // categories=profile (a mention search) asks for people only.
            .filter { r.param("categories") != "profile" || it.str("category") == "profile" }
        if (r.param("nostream") == "true") {
            return ok(success().apply { add("stream", JsonArray().apply { categories.forEach { add(it) } }) })
        }
        return Response(200, categories.joinToString("\n") { gson.toJson(it) })
    }

    private fun shorten(url: String?): Response {
        if (url.isNullOrBlank()) return ok(failure("No URL"))
        val code = state.shortLinks.entries.firstOrNull { it.value == url }?.key
            ?: state.newId("s").also { state.shortLinks[it] = url }
        return ok(success().apply { addProperty("result", "${baseUrl}l/$code") })
    }

    private fun shortenSection(r: Request): Response {
        val sectionId = r.param("sectionid") ?: return ok(failure("No section"))
        val permalink = "${baseUrl}section/$sectionId"
        val short = shorten(permalink)
        val json = com.google.gson.JsonParser.parseString(short.body).asJsonObject
        json.addProperty("permalink", permalink)
        return ok(json)
    }

    private fun lengthen(url: String?): Response {
        val code = url?.substringAfterLast('/')
        val full = state.shortLinks[code] ?: return ok(failure("Unknown short link"))
        return ok(success().apply { addProperty("result", full) })
    }

    // --- magazines

    private fun magazines(ownerid: String): Response = ok(success().apply {
        add("magazines", JsonArray().apply {
            state.magazines.values.filter { it.str("ownerid") == ownerid }.forEach { add(state.magazineInfo(it)) }
        })
    })

    /** The magazines of others that [userid] is a contributor of. */
    private fun contributorMagazines(userid: String): Response = ok(success().apply {
        add("magazines", JsonArray().apply {
            state.magazines.values
                .filter { magazine -> magazine.array("contributors").any { it.asString == userid } }
                .forEach { add(state.magazineInfo(it)) }
        })
    })

    /**
     * A flip: the page at url (or the item oid, reflipped) goes into the magazine named by its
     * target (here its remote id) as a new item of the user's, newest first; a caption (text, with
     * its mentions as links) stands as the user's status on it. Only the magazine's owner and its
     * contributors flip into it. The result is the new item.
     */
    private fun flip(r: Request): Response {
        val user = state.users[r.userid] ?: return ok(failure("Sign in to flip", 1100))
        val magazine = state.magazines[r.param("target")] ?: return ok(failure("No such magazine"))
        val contributors = magazine.array("contributors").map { it.asString }
        if (magazine.str("ownerid") != r.userid && r.userid !in contributors) {
            return ok(failure("You can't flip into this magazine"))
        }
        val origin = r.param("oid")?.let { state.items[it] }
        val url = r.param("url")?.takeIf { it.isNotBlank() } ?: origin?.str("sourceURL")
            ?: return ok(failure("Nothing to flip"))
        val now = System.currentTimeMillis() / 1000
        val id = state.newId("item")
        val uploaded = baseUrl?.let { url.startsWith(it + "v1/social/image/") } == true
        val item = (origin?.deepCopy() ?: JsonObject()).apply {
            addProperty("id", id)
            addProperty("type", if (uploaded) "image" else origin?.str("type") ?: "post")
            addProperty("service", "flipboard")
            addProperty("sectionID", magazine.str("remoteid"))
            addProperty("sourceURL", url)
            addProperty("sourceDomain", runCatching { java.net.URI(url).host }.getOrNull()?.removePrefix("www."))
            addProperty("userid", r.userid)
            addProperty("authorUsername", user.str("username"))
            addProperty("authorDisplayName", user.str("realName"))
            addProperty("dateCreated", now)
            if (uploaded) add("image", JsonObject().apply { addProperty("mediumURL", url) })
            remove("referredByItems")
            r.param("text")?.takeIf { it.isNotBlank() }?.let { caption ->
                add("referredByItems", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", state.newId("status"))
                        addProperty("type", "status")
                        addProperty("service", r.param("service") ?: "flipboard")
                        addProperty("text", caption)
                        addProperty("userid", r.userid)
                        addProperty("authorUsername", user.str("username"))
                        addProperty("authorDisplayName", user.str("realName"))
                        addProperty("dateCreated", now)
                        add("sectionLinks", mentionLinks(r.params("link"), caption))
                    })
                })
            }
        }
        state.items[id] = item
        magazine.getAsJsonArray("items")?.add(id) ?: magazine.add("items", JsonArray().apply { add(id) })
        magazine.addProperty("dateModified", now)
        return ok(success().apply { add("result", item) })
    }

    /** An image to flip, kept as sent; the result is the URL it is served at. */
    private fun uploadImage(r: Request): Response {
        if (state.users[r.userid] == null) return ok(failure("Sign in to flip", 1100))
        if (r.body.isEmpty()) return ok(failure("No image"))
        val id = state.newId("image")
        state.images[id] = r.body
        return ok(success().apply { addProperty("result", "${baseUrl}v1/social/image/$id.jpg") })
    }

    /** An uploaded image (v1/social/image/<id>.jpg). */
    private fun image(r: Request): Response {
        val id = r.rest.firstOrNull()?.removeSuffix(".jpg")
        val bytes = state.images[id] ?: return Response(404, gson.toJson(failure("No such image")))
        return Response(200, "", mapOf("Content-Type" to "image/jpeg"), bytes)
    }

    private fun createMagazine(r: Request): Response {
        val title = r.param("title")?.takeIf { it.isNotBlank() } ?: return ok(failure("A magazine needs a title"))
        val id = state.newId("magazine")
        val magazine = JsonObject().apply {
            addProperty("remoteid", "flipboard/magazine%2F$id")
            addProperty("title", title)
            addProperty("description", r.param("description"))
            addProperty("magazineVisibility", r.param("magazineVisibility") ?: "public")
            addProperty("ownerid", r.userid)
            addProperty("dateCreated", System.currentTimeMillis() / 1000)
            add("items", JsonArray())
            add("contributors", JsonArray())
        }
        state.magazines[magazine.str("remoteid")!!] = magazine
        return ok(success().apply { add("magazine", state.magazineInfo(magazine)) })
    }

    /** key/value pairs in order: key=title&key=description with value=...&value=... */
    private fun editMagazine(r: Request): Response {
        val magazine = state.magazines[r.param("target")] ?: return ok(failure("No such magazine"))
        if (magazine.str("ownerid") != r.userid) return ok(failure("Not your magazine"))
        r.params("key").zip(r.params("value")).forEach { (key, value) -> magazine.addProperty(key, value) }
        magazine.addProperty("dateModified", System.currentTimeMillis() / 1000)
        return ok(success())
    }

    /** The contributors of a magazine (its owner not among them), as links to their profiles. */
    private fun magazineContributors(r: Request): Response {
        val magazine = state.magazines[r.param("sectionid")] ?: return ok(failure("No such magazine"))
        return ok(success().apply {
            add("items", JsonArray().apply {
                magazine.array("contributors").map { it.asString }.forEach { userid ->
                    val user = state.users[userid]
                    add(JsonObject().apply {
                        addProperty("type", "author")
                        addProperty("service", "flipboard")
                        addProperty("feedType", "profile")
                        addProperty("remoteid", "flipboard/user/$userid")
                        addProperty("userID", userid)
                        addProperty("username", user?.str("username"))
                        addProperty("title", user?.str("realName"))
                    })
                }
            })
        })
    }

    /** The owner removes a contributor; a contributor can remove only themselves (leave). */
    private fun removeContributor(r: Request): Response {
        val magazine = state.magazines[r.param("sectionid")] ?: return ok(failure("No such magazine"))
        val contributor = r.param("contributorid") ?: return ok(failure("No contributor named"))
        if (magazine.str("ownerid") != r.userid && contributor != r.userid) {
            return ok(failure("Only the owner can remove others"))
        }
        val contributors = magazine.array("contributors")
        val remaining = JsonArray().apply { contributors.filter { it.asString != contributor }.forEach { add(it) } }
        if (remaining.size() == contributors.size()) return ok(failure("Not a contributor"))
        magazine.add("contributors", remaining)
        return ok(success())
    }

    /** Only the owner can delete a magazine; it goes from the server with its flips' list. */
    private fun deleteMagazine(r: Request): Response {
        val target = r.param("target") ?: return ok(failure("No magazine named"))
        val magazine = state.magazines[target] ?: return ok(failure("No such magazine"))
        if (magazine.str("ownerid") != r.userid) return ok(failure("Not your magazine"))
        state.magazines.remove(target)
        state.follows.values.forEach { it.remove(target) }
        return ok(success())
    }

    // --- notifications

    /** The feed the app reads a user's notifications from (through updateFeed). */
    private const val NOTIFICATIONS_SECTION = "auth/flipboard/notifications"

    /**
     * A user's notifications as feed items, newest first: what happened ("notificationType"), the
     * sentence the app shows, the person who did it (their author link, with a follow link for a
     * follow), the item it is about and, for an add or an invite, the magazine (an add: or the group). Fetching them
     * counts them all read (unreadCount drops to 0).
     */
    private fun notificationFeed(userid: String): List<JsonObject> {
        val all = state.notifications[userid].orEmpty()
        state.readNotifications[userid] = all.size
        return all.mapIndexed { index, n ->
            val actor = state.users[n.str("userid")]
            val name = actor?.str("realName") ?: "Someone"
            val item = n.str("oid")?.let { state.items[it] }
            val magazine = n.str("magazine")?.let { state.magazines[it] }
            // An add into a community group names the group: linked as a "community" section.
            val group = n.str("group")?.let { state.groups[it] }
            val kind = when (n.str("type")) {
                "follow" -> "followYou"
                else -> n.str("type")
            }
            val text = when (kind) {
                "like" -> "$name liked your post"
                "comment" -> "$name commented on your post"
                "add" -> "$name added your post to ${(magazine ?: group)?.str("title")}"
                "followYou" -> "$name started following you"
                "inviteAccept" -> "$name accepted your invite to ${magazine?.str("title")}"
                else -> name
            }
            JsonObject().apply {
                addProperty("id", "notification-$userid-$index")
                addProperty("type", "notification")
                addProperty("notificationType", kind)
                addProperty("service", "flipboard")
                addProperty("userid", n.str("userid"))
                addProperty("authorDisplayName", name)
                addProperty("authorUsername", actor?.str("username"))
                addProperty("text", text)
                addProperty("dateCreated", n.get("dateCreated")?.asLong ?: 0L)
                item?.let {
                    addProperty("contentTitle", it.str("title"))
                    add("referredByItems", JsonArray().apply { add(itemForUser(it, userid)) })
                }
                add("sectionLinks", JsonArray().apply {
                    if (actor != null) add(JsonObject().apply {
                        addProperty("type", "author")
                        addProperty("feedType", "profile")
                        addProperty("remoteid", "flipboard/user/${actor.str("userid")}")
                        addProperty("service", "flipboard")
                        addProperty("title", name)
                        addProperty("userID", actor.str("userid"))
                        addProperty("username", actor.str("username"))
                    })
                    if (magazine != null) add(JsonObject().apply {
                        addProperty("type", "magazine")
                        addProperty("feedType", "magazine")
                        addProperty("remoteid", magazine.str("remoteid"))
                        addProperty("service", "flipboard")
                        addProperty("title", magazine.str("title"))
                    })
                    if (group != null) add(state.groupInfo(group).apply { addProperty("type", "community") })
                })
            }
        }.sortedByDescending { it.get("dateCreated").asLong }
    }

    // --- cover stories

    /** The first page of home (the app's cover stories section). */
    private const val COVER_STORIES_SECTION = "auth/flipboard/coverstories"

    /** The cover stories: the newest items of the sections on the user's home (not their covers), newest first. */
    private fun coverStories(userid: String): List<JsonObject> =
        state.follows[userid].orEmpty()
            .flatMap { state.sectionItems(it) }
            .filterNot { isMuted(userid, it) || it.str("type") == "sectionCover" }
            .sortedByDescending { it.get("dateCreated")?.asLong ?: 0L }

    /**
     * A topic's subsection tabs (its "subsectionTabs" in the data), as the feed's metadata sends
     * them: one sidebar group shown as tabs, an item of type "section" a subsection; null for a
     * section without tabs.
     */
    private fun subsectionTabs(sectionId: String): JsonArray? {
        val tabs = state.topics[sectionId]?.getAsJsonArray("subsectionTabs") ?: return null
        val items = JsonArray()
        tabs.forEach { tab ->
            val info = state.sectionInfo(tab.asString) ?: return@forEach
            items.add(JsonObject().apply {
                addProperty("type", "section")
                add("section", JsonObject().apply {
                    addProperty("remoteid", info.str("remoteid"))
                    addProperty("title", info.str("title"))
                    addProperty("feedType", info.str("feedType"))
                })
            })
        }
        return JsonArray().apply {
            add(JsonObject().apply {
                addProperty("groupId", "subsections")
                add("renderHints", JsonArray().apply { add(JsonObject().apply { addProperty("type", "tabs") }) })
                add("items", items)
            })
        }
    }

    /**
     * The commentary of items, as [activity]; a profile's posts id ("flipboard-_posts_:m:<userid>-0")
     * also carries that user's counts: followers (authorFollowerCount), everyone who follows them
     * or one of their magazines (subscribersCount), and the profile's metrics (followers, flips
     * into their magazines, likes, magazines).
     */
    private fun commentary(r: Request): Response {
        val count = r.param("count")?.toIntOrNull()
        val pageKey = r.param("pageKey")
        return ok(success().apply {
            add("items", JsonArray().apply {
                r.params("oid").forEach { oid ->
                    val group = activityGroup(oid, count, pageKey, r.userid)
                    val userid = Regex("flipboard-_posts_:m:(.+)-0").matchEntire(oid)?.groupValues?.get(1)
                    if (userid != null && userid in state.users) {
                        val followers = state.followedUsers.filterValues { userid in it }.keys
                        val owned = state.magazines.values.filter { it.str("ownerid") == userid }
                        val ownedIds = owned.mapNotNull { it.str("remoteid") }.toSet()
                        val magazineFollowers = state.follows.filterValues { ids -> ids.any { it in ownedIds } }.keys
                        fun metric(type: String, raw: Int) = JsonObject().apply {
                            addProperty("type", type)
                            addProperty("value", raw.toString())
                            addProperty("raw", raw)
                        }
                        group.addProperty("authorFollowerCount", followers.size)
                        group.addProperty("subscribersCount", (followers + magazineFollowers).size)
                        group.add("profileMetrics", JsonArray().apply {
                            add(metric("follower", followers.size))
                            add(metric("articles", owned.sumOf { it.array("items").size() }))
                            add(metric("favorite", state.likes.values.count { userid in it }))
                            add(metric("magazineCount", owned.size))
                        })
                    }
                    add(group)
                }
            })
        })
    }

    /**
     * A profile photo (v1/flipboard/uploadImage/<uid>?type=Avatar, the JPEG as the body): kept like
     * an uploaded image, its URL the result; the profile takes it when saved (updateAccountProfile).
     */
    private fun uploadAvatar(r: Request): Response {
        if (state.users[r.userid] == null) return ok(failure("Not signed in", 1100))
        if (r.body.isEmpty()) return ok(failure("No image"))
        val id = state.newId("image")
        state.images[id] = r.body
        return ok(success().apply { addProperty("result", "${baseUrl}v1/social/image/$id.jpg") })
    }

    /** The user's lists by page key; "local": the local TV stations (the topics marked local), each a section with its own feed. */
    private fun thanksLists(r: Request): Response {
        val items = JsonArray()
        if (r.param("pageKey") == "local") {
            state.topics.values.filter { it.get("local")?.asBoolean == true }.forEach { topic ->
                items.add(JsonObject().apply {
                    addProperty("remoteid", topic.str("remoteid"))
                    addProperty("title", topic.str("title"))
                    addProperty("feedType", topic.str("feedType"))
                    addProperty("service", "flipboard")
                })
            }
        }
        return ok(success().apply { add("items", items) })
    }

    // --- custom feeds (boards built from sources)

    /** A board's filter expression as sent (JSON: type, expressions, function, arguments). */
    private fun boardFilter(r: Request): JsonObject? =
        r.param("filter")?.takeIf { it.isNotBlank() }?.let { com.google.gson.JsonParser.parseString(it) }
            ?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Finds the RSS feed at the address url among the feeds the server knows: one response for the
     * address, with the feed; an address that is no feed is refused (HTTP 400).
     */
    private fun addRssFeed(r: Request): Response {
        val url = r.param("url")?.trim().orEmpty()
        val feed = state.rssFeeds.values.firstOrNull { it.str("url").equals(url, ignoreCase = true) }
            ?: return Response(400, gson.toJson(failure("No RSS feed at $url")))
        return ok(success().apply {
            add("responses", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("url", url)
                    add("feed", feed.deepCopy())
                })
            })
        })
    }

    /** Topics to filter a feed of the sections named by; every topic that is not one of them. */
    private fun recommendedFilters(r: Request): Response {
        val sections = r.params("sections").flatMap { it.split(',') }.map { it.trim() }.toSet()
        return ok(success().apply {
            add("items", JsonArray().apply {
                state.topics.values.filter { it.str("remoteid") !in sections }.forEach { topic ->
                    add(JsonObject().apply {
                        addProperty("remoteid", topic.str("remoteid"))
                        addProperty("displayName", topic.str("title"))
                    })
                }
            })
        })
    }

    // --- sign-in with other services

    /**
     * Sign-in with another service's token ([create]: connect, which may make an account). The
     * stand-ins of those services (stubs/) hand out as token the name of the account they vouch
     * for; the user linked to that account (their `ssoAccounts`) is signed in. Connecting with an
     * account no user is linked to makes a new user with it (its email when it is one), linked.
     */
    private fun ssoSignIn(r: Request, create: Boolean): Response {
        val service = r.param("service").orEmpty()
        val account = r.param("access_token").orEmpty()
        if (service.isEmpty() || account.isEmpty()) return ok(failure("A service and a token are needed.", 1104))
        var user = state.users.values.firstOrNull { it.getAsJsonObject("ssoAccounts")?.str(service) == account }
        if (user == null) {
            if (!create) return ok(failure("No account is linked to that $service account.", 1102))
            val email = account.takeIf { it.contains('@') }
            if (email != null && state.users.values.any { it.str("email").equals(email, ignoreCase = true) }) {
                return ok(failure("That email is taken: log in with it first.", 1103))
            }
            val userid = state.newId("user")
            val base = account.substringBefore('@').filter { it.isLetterOrDigit() }.ifEmpty { "user" }.lowercase()
            var username = base
            var n = 1
            while (state.users.values.any { it.str("username") == username }) username = base + n++
            user = JsonObject().apply {
                addProperty("userid", userid)
                addProperty("username", username)
                addProperty("realName", username)
                email?.let { addProperty("email", it) }
                addProperty("description", "")
                add("ssoAccounts", JsonObject().apply { addProperty(service, account) })
            }
            state.users[userid] = user
        }
        r.param("udid")?.let { state.sessions[it] = user.str("userid")!! }
        return ok(userInfoJson(user))
    }

    /**
     * A service's login page (ServiceLoginActivity shows it): a form for the user's name and
     * password on that service (a fediverse handle may name its instance: name@host), posted back
     * to this address. A right login links that service account to the signed-in user and hands
     * the result back to the app through its callback address (flipboard://yoyo?json=…, the user's
     * info with the service among their accounts); "Cancel" hands back a cancelled login (1103).
     */
    private fun serviceLoginPage(r: Request): Response {
        val service = r.param("service").orEmpty()
        var message = ""
        if (r.method == "POST") {
            val login = r.param("username")?.trim().orEmpty()
            val name = login.substringBefore('@')
            val host = r.param("host") ?: login.substringAfter('@', "").ifEmpty { null }
            val account = state.serviceAccounts.firstOrNull {
                it.str("service") == service && it.str("username") == name && (host == null || it.str("host") == host)
            }
            val user = state.users[r.userid]
            if (account != null && account.str("password") == r.param("password") && user != null) {
                linkServiceAccount(user, service, account, "$name@${account.str("host")}")
                return callback(userInfoJson(user))
            }
            message = if (user == null) "Sign in to the app first." else "That name or password is not right."
        }
        val esc = { text: String -> text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") }
        val cancel = "flipboard://yoyo?json=" + java.net.URLEncoder.encode(gson.toJson(failure("cancelled", 1103)), "UTF-8")
        val html = "<html><body><h1>Log in to ${esc(service)}</h1><p>${esc(message)}</p>" +
            "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">" +
            "<button type=\"submit\">Log in</button></form><a href=\"${esc(cancel)}\">Cancel</a></body></html>"
        return Response(200, html, mapOf("Content-Type" to "text/html; charset=utf-8"))
    }

    /** Sends the browser on to the app's login callback with [result]. */
    private fun callback(result: JsonObject): Response =
        Response(302, "", mapOf("Location" to "flipboard://yoyo?json=" + java.net.URLEncoder.encode(gson.toJson(result), "UTF-8")))

    /**
     * The items a promoted ad of the ad network shows: those of the content its id names (a
     * section or magazine on this server), only the one item of a promoted post when index names
     * it (its id or its source URL), and only those in lang where an item says its language.
     */
    private fun adContent(r: Request): Response {
        val remoteId = r.param("id")
            ?: return Response(400, gson.toJson(failure("no content id")))
        val index = r.param("index")
        val lang = r.param("lang")
        val items = state.sectionItems(remoteId)
            .filter { index == null || it.str("id") == index || it.str("sourceURL") == index }
            .filter { lang == null || it.str("lang") == null || it.str("lang") == lang }
        return ok(success().apply {
            add("stream", JsonArray().apply { items.forEach { add(itemForUser(it, r.userid)) } })
        })
    }

    // --- push messages

    /** Push messages for the request's user now also go to the device's token registrationId. */
    private fun registerPushToken(r: Request): Response {
        val token = r.param("registrationId")?.takeIf { it.isNotBlank() }
            ?: return Response(400, gson.toJson(failure("no registrationId")))
        state.pushTokens.getOrPut(r.userid) { LinkedHashSet() } += token
        return ok(success())
    }

    // --- community groups

    /**
     * What a group's feed says of it besides its items: its join target, its description, whether
     * the user is a member, and its member count (a sidebar group of the group's metrics).
     */
    private fun addGroupMetadata(metadata: JsonObject, group: JsonObject, userid: String) {
        val members = state.groupMembers(group)
        metadata.addProperty("joinTarget", group.str("remoteid"))
        metadata.addProperty("authorDescription", group.str("description"))
        metadata.addProperty("isMember", userid in members)
        metadata.add("sidebarGroups", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("groupId", "community")
                addProperty("usageType", "magazine")
                add("renderHints", JsonArray().apply { add(JsonObject().apply { addProperty("type", "sidebar") }) })
                add("items", JsonArray())
                add("metrics", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("type", "contributors")
                        addProperty("value", members.size.toString())
                        addProperty("raw", members.size)
                    })
                })
            })
        })
    }

    /** The request's user joins (or leaves) the group named by target; the answer lists the groups they are in. */
    private fun joinGroup(r: Request, join: Boolean): Response {
        if (state.users[r.userid] == null) return ok(failure("Sign in to join a group", 1100))
        val group = state.groups[r.param("target")] ?: return ok(failure("No such group"))
        val members = state.groupMembers(group)
        if (join && r.userid !in members) members += r.userid
        if (!join) members -= r.userid
        group.add("members", JsonArray().apply { members.forEach { add(it) } })
        return userGroups(r.userid)
    }

    /** The groups [userid] is a member of, as sections. */
    private fun userGroups(userid: String): Response = ok(success().apply {
        add("communities", JsonArray().apply {
            state.groups.values.filter { userid in state.groupMembers(it) }.forEach { add(state.groupInfo(it)) }
        })
    })

    /** A page of the members of the group named by target: limit of them after pageKey (an offset). */
    private fun groupMembersPage(r: Request): Response {
        val group = state.groups[r.param("target")] ?: return ok(failure("No such group"))
        val members = state.groupMembers(group)
        val limit = r.param("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val offset = r.param("pageKey")?.toIntOrNull() ?: 0
        return ok(success().apply {
            add("items", JsonArray().apply { members.drop(offset).take(limit).forEach { add(userLink(it)) } })
            if (offset + limit < members.size) addProperty("pageKey", (offset + limit).toString())
        })
    }

    // --- service login through the app's own form

    /** [account] (one of `serviceAccounts`) becomes [user]'s account on [service], known there as [serviceUserid]. */
    private fun linkServiceAccount(user: JsonObject, service: String, account: JsonObject, serviceUserid: String) {
        val services = user.getAsJsonObject("services") ?: JsonObject().also { user.add("services", it) }
        services.add(service, JsonObject().apply {
            addProperty("service", service)
            addProperty("userid", serviceUserid)
            addProperty("screenname", account.str("username"))
            addProperty("name", account.str("name"))
        })
    }

    /**
     * A login to another service (loginService) from the app's own form (ServiceLoginActivity's native
     * form): the account named by username (its name, or its handle name.host) with its password. A
     * right login links it to the signed-in user, as the login page does, and answers with the user's
     * info; a wrong one is refused (401).
     */
    private fun xauthLogin(r: Request): Response {
        val service = r.param("loginService").orEmpty()
        val login = r.param("username")?.trim().orEmpty()
        val user = state.users[r.userid]
            ?: return Response(401, gson.toJson(failure("Sign in to the app first.", 1100)))
        val account = state.serviceAccounts.firstOrNull {
            it.str("service") == service && (it.str("username") == login || "${it.str("username")}.${it.str("host")}" == login)
        }
        if (account == null || account.str("password") != r.param("password")) {
            return Response(401, gson.toJson(failure("That name or password is not right.", 1102)))
        }
        linkServiceAccount(user, service, account, "${account.str("username")}.${account.str("host")}")
        return ok(userInfoJson(user))
    }

    /**
     * The identity-envelope SDK's service: the deals' active bloom filters (each deal's id and the
     * address of its filter file among the static files), for a request with the SDK's access key.
     */
    private fun bloomFilters(r: Request): Response {
        if (r.header("sdk-access-key").isNullOrEmpty()) return Response(401, gson.toJson(failure("sdk-access-key missing")))
        return ok(JsonArray().apply {
            state.bloomFilters.forEach { (deal, file) ->
                add(JsonObject().apply { addProperty("dealId", deal); addProperty("url", "${baseUrl}v1/static/$file") })
            }
        })
    }

    /**
     * The issue tracker (jira/...), from the data's jiraIssues: an issue by key or id with its attachments
     * (rest/api/2/issue/<key>, each attachment's content an address here), and an attachment's file
     * (attachment/<id>/<name>): a bug report's selectedSection.json, the section and items it names. An
     * unknown issue or file is refused as the tracker refuses it.
     */
    private fun jira(r: Request): Response {
        val path = r.endpoint.split('/')
        val issue = state.jiraIssues.firstOrNull { (if (path[1] == "attachment") path[2] else path.last()) in listOf(it.str("key"), it.str("id")) }
        val attachments = issue?.array("attachments")?.map { it.asJsonObject }.orEmpty()
        val notFound = Response(404, gson.toJson(JsonObject().apply {
            add("errorMessages", JsonArray().apply { add("Issue does not exist or you do not have permission to see it.") })
        }))
        if (path[1] == "attachment") {
            val file = attachments.firstOrNull { it.str("filename") == path.last() && it.has("section") } ?: return notFound
            return ok(JsonObject().apply {
                add("tocSection", state.sectionInfo(file.str("section")!!))
                add("items", JsonArray().apply { file.array("items").forEach { state.items[it.asString]?.let(::add) } })
            })
        }
        if (issue == null) return notFound
        return ok(JsonObject().apply {
            addProperty("id", issue.str("id"))
            addProperty("key", issue.str("key"))
            add("fields", JsonObject().apply {
                addProperty("summary", issue.str("summary"))
                add("attachment", JsonArray().apply {
                    attachments.forEach { a ->
                        add(JsonObject().apply {
                            addProperty("filename", a.str("filename"))
                            addProperty("content", "${baseUrl}jira/attachment/${issue.str("id")}/${a.str("filename")}")
                        })
                    }
                })
            })
        })
    }

    /** An image address on a reserved name (https://images.example/ruth.png, https://lens-shop.example/a.png). */
    private val reservedImage = Regex("""https?://([A-Za-z0-9.-]+\.example)/([^"\s?#]*\.(?:png|jpe?g|gif|webp))""")

    /** An answer with the data's images on this server (v1/images/placeholder/<host>/<path>). */
    private fun ownImages(body: String): String =
        body.replace(reservedImage) { "${baseUrl}v1/images/placeholder/${it.groupValues[1]}/${it.groupValues[2]}" }

    /** A data image (v1/images/placeholder/<host>/<path>): a small PNG of one plain colour, made here. */
    private fun placeholderImage(): Response {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { 0x8FA9BF }, 0, 64)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Response(200, "", mapOf("Content-Type" to "image/png"), png)
    }
}

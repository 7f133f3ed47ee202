package flipboard.io

import flipboard.model.TopicInfo
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.AppSettings
import flipboard.service.FlipboardApi
import flipboard.service.FlipboardManager
import flipboard.service.MaximumBoardsException
import flipboard.service.Section
import flipboard.util.EventBus
import pb.l_2
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The sections on the user's home carousel (the favorites, in order) and the ones the user hid
 * from it (the opt-outs), kept in step with the content server. Every change goes to the server,
 * which answers with the carousel as it now is; that answer becomes the model here and is posted on
 * [eventBus]. Each change names the carousel version it was based on.
 */
object FlipNetwork {

    /** Carousel changes, for the screens that show it. */
    sealed class UserCacheEvent {
        class FavoritesUpdated(val favoritesAndOptOuts: ApiResponse) : UserCacheEvent()
    }

    @JvmField
    val eventBus = EventBus<UserCacheEvent>()

    @Volatile
    private var current = ApiResponse(emptyList(), emptyList())

    @Volatile
    private var version = 0

    /** Additions sent to the server and not yet answered. */
    private val pendingAdds = AtomicInteger()

    private val api: FlipboardApi get() = FlipboardManager.instance.flapClient.service

    /** Fetches the carousel from the server. */
    @JvmStatic
    fun loadFavoritesAndOptOuts(): l_2<ApiResponse> =
        api.getCarouselFavorites(version, System.currentTimeMillis() / 1000).e0 { update(it) }

    /** Fetches the carousel again, e.g. after signing in. */
    @JvmStatic
    fun refresh(): l_2<ApiResponse> = loadFavoritesAndOptOuts()

    @JvmStatic
    fun favoritesCount(): Int = current.favorites.size

    /** Favorites counting the additions still on their way to the server. */
    @JvmStatic
    fun pendingCount(): Int = current.favorites.size + pendingAdds.get()

    @JvmStatic
    fun isFavorite(section: Section): Boolean = current.favorites.any { it.matchesRemoteId(section.remoteId) }

    /** The user hid [section] from the home carousel. */
    @JvmStatic
    fun isOptedOut(section: Section): Boolean = current.optOuts.any { it.matchesRemoteId(section.remoteId) }

    /** The remote ids of the carousel's pages, in order. */
    @JvmStatic
    fun currentModelPages(): List<String> = current.favorites.map { it.remoteId }

    /** Adds [section] at the end of the carousel; [navFrom] names where the user asked for it. */
    @JvmStatic
    fun addFavorite(section: Section, navFrom: String): l_2<ApiResponse> =
        counted(1) { api.addCarouselSection(version, section.remoteId, section.title, section.imageURL) }

    @JvmStatic
    fun addFavorites(sections: List<Section>, navFrom: String): l_2<ApiResponse> =
        counted(sections.size) { api.addCarouselFavorites(version, sections.map { it.remoteId }) }

    /** Takes [section] off the carousel; the answer is the carousel fetched afterwards. */
    @JvmStatic
    fun removeFavorite(section: Section, navFrom: String): l_2<ApiResponse> =
        afterLoad { api.removeCarouselFavorites(version, listOf(section.remoteId))
            .O { result -> checked(result); loadFavoritesAndOptOuts() } }

    /** Moves the favorite at [fromIndex] to [toIndex]; the answer is the carousel fetched afterwards. */
    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): l_2<ApiResponse> =
        afterLoad { api.moveCarouselFavorite(version, fromIndex, toIndex)
            .O { result -> checked(result); loadFavoritesAndOptOuts() } }

    /** Hides [section] from the carousel (it is not offered there again until shown again). */
    @JvmStatic
    fun hideSection(section: Section): l_2<ApiResponse> =
        api.optOutCarouselFavorites(listOf(section.remoteId)).e0 { update(it) }

    /** Lets a hidden section back onto the carousel. */
    @JvmStatic
    fun unhideSection(section: Section): l_2<ApiResponse> =
        api.optInCarouselFavorites(listOf(section.remoteId)).e0 { update(it) }

    /**
     * A change names the carousel version it is based on: before the carousel was first fetched
     * there is none, so it is fetched first. Changes go to the server one at a time, each made
     * once the one before was answered, so that each names the version that answer left (two
     * follows in a row would otherwise both name the same one, and the server refuses the second).
     */
    private fun <T : Any> afterLoad(request: () -> l_2<T>): l_2<T> = l_2.wrap(
        io.reactivex.rxjava3.core.Observable.defer {
            changeInFlight.acquire()
            (if (version != 0) request() else loadFavoritesAndOptOuts().O { request() })
                .doFinally { changeInFlight.release() }
        }.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
    )

    /** Held while a change is on its way to the server ([afterLoad]). */
    private val changeInFlight = java.util.concurrent.Semaphore(1)

    /**
     * An addition, counted in [pendingCount] until the server answers. Home holds at most
     * [AppSettings.maxFavoritesCount] sections: an addition past it fails with
     * [MaximumBoardsException] and is not sent.
     */
    private fun counted(count: Int, request: () -> l_2<out FavoritesResponse>): l_2<ApiResponse> =
        if (pendingCount() + count > AppSettings.getConfig().maxFavoritesCount) l_2.J(MaximumBoardsException("home is full"))
        else l_2.wrap(
            afterLoad { l_2.wrap(request()) }.e0 { update(it) }
                .doOnSubscribe { pendingAdds.addAndGet(count) }
                .doFinally { pendingAdds.addAndGet(-count) }
        )

    private fun checked(result: FlipboardBaseResponse) {
        if (!result.success) throw IOException(result.errormessage ?: "carousel change failed")
    }

    /** A server answer becomes the model, and is posted. */
    @Synchronized
    private fun update(response: FavoritesResponse): ApiResponse {
        checked(response)
        version = response.version
        val model = ApiResponse(
            response.favorites.orEmpty().map { it.toSection() },
            response.optOuts.orEmpty().map { it.toSection() },
        )
        current = model
        eventBus.post(UserCacheEvent.FavoritesUpdated(model))
        return model
    }

    /**
     * The user's own copy of a section they follow (where the article view finds its items; one
     * followed from a bare id takes the server's title), else a new one.
     */
    private fun TopicInfo.toSection() =
        FlipboardManager.instance.currentUser.getSectionById(remoteid, feedType, title).also { it.title = it.title ?: title }
}

/** The home carousel as the server last answered it: the favorites in order and the opt-outs. */
data class ApiResponse(val favorites: List<Section>, val optOuts: List<Section>)

package magazine

import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.MagazineVisibility
import network.ApiClient
import java.io.IOException

/**
 * The magazines' server API (create, edit, delete, list, contributors), on the client it was made
 * with: the app keeps one, on the client built when it was first asked for. A call the server
 * refuses throws [MagazineException] with the server's message.
 */
class MagazineService(private val apiClient: ApiClient) {

    private val api: MagazineApi by lazy { apiClient.create(MagazineApi::class.java) }

    /** The magazines [userId] owns, then those they contribute to. */
    suspend fun magazines(userId: String): Pair<List<Magazine>, List<Magazine>> {
        val owned = api.magazines(userId).checked().magazines.orEmpty()
        val contributed = api.contributorMagazines(userId).checked().magazines.orEmpty()
        return owned to contributed
    }

    /** Makes a magazine; the server refuses an empty title. */
    suspend fun create(title: String, description: String, visibility: MagazineVisibility): Magazine =
        api.create(title, description, visibility.key).checked().magazine
            ?: throw MagazineException("The server made no magazine")

    /** Stores the magazine's title, description, visibility and invite setting as they now are. */
    suspend fun save(magazine: Magazine) {
        val target = magazine.magazineTarget ?: magazine.remoteid
        api.edit(
            target,
            (magazine.magazineVisibility ?: MagazineVisibility.publicMagazine).key,
            magazine.title.orEmpty(),
            magazine.description.orEmpty(),
            magazine.magazineContributorsCanInviteOthers,
        ).checked()
    }

    suspend fun delete(magazine: Magazine) {
        api.delete(magazine.magazineTarget ?: magazine.remoteid).checked()
    }

    /** The magazine's contributors (its owner not among them), as links to their profiles. */
    suspend fun contributors(magazineId: String): List<FeedSectionLink> =
        api.contributors(magazineId).checked().items.orEmpty()

    /** The owner removes [contributorId] from the magazine, or a contributor leaves it. */
    suspend fun removeContributor(magazineId: String, contributorId: String) {
        api.removeContributor(magazineId, contributorId).checked()
    }

    private fun <T : FlipboardBaseResponse> T.checked(): T {
        if (!success) throw MagazineException(errormessage ?: message ?: "The server refused the change")
        return this
    }
}

/** The server answered a magazine call with a failure. */
class MagazineException(message: String) : IOException(message)

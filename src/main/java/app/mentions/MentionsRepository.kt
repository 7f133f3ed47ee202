/*
 * Runs a profile search for a query on the IO dispatcher and turns the first result category's
 * items into Mention objects.
 */
package app.mentions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.social.Mention
import network.FlapService

class MentionsRepository(private val flapService: FlapService) {

    /**
     * An unsuccessful response, a null body, a missing category or null items all produce an empty
     * list, and null names or ids become empty strings; an exception thrown by search is not
     * caught here.
     */
    suspend fun searchMentions(query: String): List<Mention> = withContext(Dispatchers.IO) {
        val response = flapService.search(query, "profile")
        val searchResult = if (response.isSuccessful) response.body() else null

        val mentions = searchResult
            ?.categories
            ?.firstOrNull()
            ?.items
            ?.map { item ->
                Mention(
                    displayName = item.displayName ?: "",
                    authorId = item.authorId ?: "",
                    username = item.username ?: "",
                    verified = item.verified,
                    avatarSmall = item.avatarSmall,
                    avatarMedium = item.avatarMedium
                )
            }
            ?: emptyList()

        mentions
    }
}

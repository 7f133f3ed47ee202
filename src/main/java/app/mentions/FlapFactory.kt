package app.mentions

import network.FlapService

/**
 * Factory for [MentionsRepository] instances.
 */
object FlapFactory {

    /**
     * Creates a mentions repository backed by [flapService].
     */
    fun create(flapService: FlapService): MentionsRepository {
        // Each call builds a new repository; nothing is cached or shared here.
        return MentionsRepository(flapService)
    }
}

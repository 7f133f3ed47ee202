package content

import network.ApiClient

/**
 * The content server's API as the fediverse login uses it, on the client it was made with.
 */
class ContentService(private val apiClient: ApiClient)

package magazine

import network.ApiClient

/**
 * The magazines' server API (create, edit, contributors), on the client it was made with: the app
 * keeps one, on the client built when it was first asked for.
 */
class MagazineService(private val apiClient: ApiClient)

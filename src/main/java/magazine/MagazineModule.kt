/*
 * Builds a MagazineService on the given ApiClient; MagazineServiceFactory calls it.
 */
package magazine

import network.ApiClient

class MagazineModule {
    fun provideMagazineService(apiClient: ApiClient): MagazineService = MagazineService(apiClient)
}

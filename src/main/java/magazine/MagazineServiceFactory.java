/*
 * A static hook that hands MagazineService creation to the given MagazineModule; it cannot be
 * instantiated.
 */
package magazine;

import network.ApiClient;

public final class MagazineServiceFactory {
    private MagazineServiceFactory() {
    }

    public static MagazineService provideMagazineService(MagazineModule module, ApiClient apiClient) {
        return module.provideMagazineService(apiClient);
    }
}

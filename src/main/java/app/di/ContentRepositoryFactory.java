package app.di;

import app.altavo.login.AltavoRepository;
import network.ApiClient;
import network.FlapService;

/**
 * The repository the fediverse login checks instance hosts with.
 */
public final class ContentRepositoryFactory {
    private ContentRepositoryFactory() {
    }

    public static AltavoRepository provideContentRepository(ApiClient apiClient) {
        return AppModule.INSTANCE.provideFlapSectionClient(apiClient.create(FlapService.class));
    }
}

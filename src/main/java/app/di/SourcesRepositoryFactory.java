package app.di;

import customfeed.SourcesRepository;
import network.ApiClient;
import network.FlapService;

/**
 * The repository of a custom feed's sources, over the content server API of the given client.
 */
public final class SourcesRepositoryFactory {
    private SourcesRepositoryFactory() {
    }

    public static SourcesRepository provideSourcesRepository(ApiClient apiClient) {
        return AppModule.INSTANCE.provideFlapAccountClient(apiClient.create(FlapService.class));
    }
}

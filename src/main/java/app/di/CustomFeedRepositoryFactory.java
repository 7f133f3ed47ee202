package app.di;

import customfeed.BoardRepository;
import network.ApiClient;
import network.FlapService;

/**
 * The custom feeds (boards) repository, over the content server API of the given client.
 */
public final class CustomFeedRepositoryFactory {
    private CustomFeedRepositoryFactory() {
    }

    public static BoardRepository provideCustomFeedRepository(ApiClient apiClient) {
        return AppModule.INSTANCE.provideFlapUserClient(apiClient.create(FlapService.class));
    }
}

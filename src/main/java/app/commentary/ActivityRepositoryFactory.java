package app.commentary;

import network.FlapService;
import flipboard.service.FlipboardManager;
import network.ApiClient;

/**
 * The app's one activity repository (likes and comment counts of items), over the content server
 * API of the given client.
 */
public final class ActivityRepositoryFactory {
    private ActivityRepositoryFactory() {
    }

    public static ActivityRepository provideActivityRepository(ApiClient apiClient, FlipboardManager flipboardManager) {
        return new ActivityRepository(apiClient.create(FlapService.class), flipboardManager);
    }
}

package app.mentions;

import network.ApiClient;
import network.FlapService;

/**
 * The app's one mentions repository (people to mention), over the content server API of the
 * given client.
 */
public final class MentionsRepositoryFactory {
    private MentionsRepositoryFactory() {
    }

    public static MentionsRepository provideMentionsRepository(ApiClient apiClient) {
        return FlapFactory.INSTANCE.create(apiClient.create(FlapService.class));
    }
}

/*
 * Builds a CommentaryRepository by making a FlapService from the client and handing it on with the
 * caller's activity repository, muted-author supplier, usage event builder and crash logger.
 */
package app.commentary;

import java.util.List;

import network.FlapService;
import flipboard.toolbox.usage.UsageEvent;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import logging.CrashLogger;
import network.ApiClient;

/**
 * The app's one commentary repository, over the content server API of the given client.
 */
public final class CommentaryRepositoryFactory {
    private CommentaryRepositoryFactory() {
    }

    public static CommentaryRepository provideCommentaryRepository(ApiClient apiClient,
            ActivityRepository activityRepository, Function0<List<String>> mutedAuthors,
            Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> usageEventBuilder,
            CrashLogger crashLogger) {
        // Each call builds a new repository around a service obtained from apiClient.create.
        return new CommentaryRepository(apiClient.create(FlapService.class), activityRepository, mutedAuthors,
                usageEventBuilder, crashLogger);
    }
}

/*
 * Builds a new ContentService around the given API client on every call.
 */
package app.di;

import content.ContentService;
import network.ApiClient;

public final class ContentServiceFactory {
    private ContentServiceFactory() {
    }

    public static ContentService provideContentService(ApiClient apiClient) {
        return new ContentService(apiClient);
    }
}

package app.di;

import com.flipboard.customFeed.WebdomainRepository;

/**
 * The repository of the web domains the user has opened, for the custom feed builder's source
 * suggestions.
 */
public final class CustomFeedConfigFactory {
    private CustomFeedConfigFactory() {
    }

    public static WebdomainRepository provideCustomFeedConfig() {
        return AppModule.INSTANCE.provideCustomFeedRepository();
    }
}

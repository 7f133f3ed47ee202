package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import java.util.Set;

import components.ActivityRetainedComponentBuilder;
import customfeed.WebdomainHelper;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import flipboard.app.FlipboardApplication;
import magazine.MagazineService;
import network.ApiClient;

/**
 * The app-level component: it holds the app's single instances, injects the application, and
 * builds the activity-retained components. The application keeps the one instance
 * (DaggerAppComponent.builder()...build()) and hands it out as its generated component, so entry
 * points (e.g. {@link WebdomainHelper.WebdomainRepositoryProvider}) reach it from any context.
 */
public abstract class AppComponent implements SingletonComponent, GeneratedComponent,
        RetainedComponentBuilderEntryPoint, WebdomainHelper.WebdomainRepositoryProvider {

    /**
     * The repository of web domains the user has opened, for the custom feed builder.
     */
    public abstract WebdomainRepository getCustomFeedConfig();

    /**
     * A new client of the content server on each call.
     */
    public abstract ApiClient getApiClient();

    /**
     * Flags that turn off the fragments' context fix; empty.
     */
    public abstract Set<Boolean> getViewModelFlags();

    public abstract MagazineService getMagazineService();

    public abstract void injectFlipboardApplication(FlipboardApplication application);

    @Override
    public abstract ActivityRetainedComponentBuilder retainedComponentBuilder();

    @Override
    public WebdomainRepository getRepository() {
        return getCustomFeedConfig();
    }
}

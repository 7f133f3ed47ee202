/*
 * Builds the app's object graph by hand. A builder takes the application context module and
 * creates the app component, which holds the modules and one provider per shared service: HTTP
 * client, session and token stores, feature flags, Branch helpers, the FlipboardManager and
 * several repositories. Each provider is a SwitchingProvider that stores only an integer id; on
 * get() it picks a case by that id and pulls its inputs from the component's other providers, so
 * asking for one object can build a chain of others. Retained-activity, activity, fragment and
 * view model components are created through small builders, keep links to their parents and
 * resolve every dependency through the app component. View models are found through two maps keyed
 * by the same sixteen class names, one giving a Boolean per class and one giving a provider.
 */
package app.di;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import appcontext.ApplicationContextModule;
import appcontext.ProvideApplicationFactory;

import activitypub.ActivityPubLoginViewModel;
import activitypub.ActivityPubLoginViewModelKeyModule;

import ads.AdsRepository;

import app.commentary.ActivityRepository;
import app.commentary.ActivityRepositoryFactory;
import app.commentary.CommentaryRepository;
import app.commentary.CommentaryRepositoryFactory;
import app.commentary.CommentaryViewModel;
import app.commentary.CommentaryViewModelKeyModule;
import app.commentary.FlipsCommentaryViewModel;
import app.commentary.FlipsCommentaryViewModelKeyModule;
import app.commentary.LikesCommentaryViewModel;
import app.commentary.LikesCommentaryViewModelKeyModule;

import customfeed.BoardRepository;
import customfeed.CustomFeedTuningViewModel;
import customfeed.CustomFeedTuningViewModelKeyModule;
import customfeed.CustomFeedViewModel;
import customfeed.CustomFeedViewModelKeyModule;
import customfeed.SourcesRepository;

import app.altavo.login.AltavoLoginFragment;
import app.altavo.login.AltavoRepository;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchLaunchActivityInjector;
import com.flipboard.branch.BranchProvider;
import com.flipboard.composeBridge.ComposeBridgeActivity;
import com.flipboard.composeBridge.ComposeBridgeActivityInjector;
import com.flipboard.customFeed.WebdomainRepository;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import components.ActivityComponentBuilder;
import components.ActivityRetainedComponentBuilder;
import components.FragmentComponentBuilder;
import components.ViewModelComponentBuilder;

import content.ContentService;

import retrofit2.Converter;

import detail.DetailConfigFactory;

import app.compose.flip.ItemFlipViewModel;
import app.compose.flip.ItemFlipViewModelKeyModule;
import app.compose.flip.MagazinePickerViewModel;
import app.compose.flip.MagazinePickerViewModelKeyModule;

import features.FeatureFlags;
import features.FeatureFlagsFactory;
import features.FeatureManager;
import features.FeatureManagerFactory;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginModelFactory;
import flipboard.activities.AccountLoginModelKeyModule;
import flipboard.activities.BranchInviteDialog;
import flipboard.activities.BranchInviteDialogKeyModule;
import flipboard.activities.BranchViewModel;
import flipboard.activities.BranchViewModelKeyModule;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityInjector;
import flipboard.activities.EntryActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverActivityInjector;
import flipboard.activities.FirstLaunchViewModel;
import flipboard.activities.FirstLaunchViewModelKeyModule;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerModelFactory;
import flipboard.activities.TopicPickerViewModelKeyModule;
import flipboard.app.FlipboardApplication;
import flipboard.gui.MagazineScreenStates;
import flipboard.gui.MagazineScreenStatesKeyModule;
import flipboard.gui.SheetFragment;
import flipboard.io.RequestLog;
import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueActivityInjector;
import flipboard.service.FlipboardManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import http.ApplicationHookFactory;
import http.AuthInterceptorFactory;
import http.HttpClientFactory;
import http.JsonConverterFactory;
import http.NetworkInterceptorsFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import gallenex.ui.GalleNexViewModel;
import gallenex.ui.GalleNexViewModelKeyModule;

import inject.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import inject.Provider;

import injection.BaseProvider;

import app.mentions.MentionsRepository;
import app.mentions.MentionsRepositoryFactory;
import app.mentions.MentionsViewModel;
import app.mentions.MentionsViewModelKeyModule;

import kotlin.Unit;

import dagger.hilt.android.ActivityRetainedLifecycle;
import lifecycles.ViewModelModule;

import magazine.MagazineModule;
import magazine.MagazineService;
import magazine.MagazineServiceFactory;

import network.ApiClient;
import network.ApiClientFactory;
import network.HeadersInterceptorFactory;
import network.NetworkModule;

import prefs.DefaultPreferencesFactory;
import prefs.FeaturePreferencesFactory;
import prefs.SessionPreferencesFactory;

import profile.ProfileFragment;
import profile.ProfileFragmentInjector;

import reports.ReportFragment;
import reports.ReportFragmentInjector;

import retained.ActivityRetainedLifecycleFactory;
import retained.ActivityRetainedModule;

import screens.MagazineEditFragment;
import screens.MagazineEditFragmentInjector;
import screens.MagazineListFragment;
import screens.MagazineListFragmentInjector;

import session.DeviceStore;
import session.DeviceStoreFactory;
import session.RequestConfig;
import session.SessionProvider;
import session.SessionProviderFactory;
import session.SessionStore;
import session.SessionStoreFactory;
import session.TokenProvider;
import session.TokenProviderFactory;
import session.TokenStore;
import session.TokenStoreFactory;
import session.UserPreferences;

import startup.StartupCallbackFactory;
import startup.StartupModule;

import store.SharedStateStore;

import viewmodelfactory.DefaultViewModelFactories;
import viewmodelfactory.InternalFactoryFactoryCreator;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only builder() is public. Every component implementation is private and is reached through that
 * builder or through the child builders each component returns.
 */
public final class DaggerAppComponent {
    /**
     * Returns a new builder on each call, and builders share no state with one another.
     */
    public static DaggerAppComponent.AppComponentBuilder builder() {
        return new DaggerAppComponent.AppComponentBuilder();
    }

    /**
     * Collects modules before the app component is created. Only the application context module
     * can be supplied from outside. The startup, network, Branch and magazine modules have no
     * setters here, so build() always creates them with their no-argument constructors.
     */
    public static final class AppComponentBuilder {
        private ApplicationContextModule applicationContextModule;

        private StartupModule startupModule;

        private NetworkModule networkModule;

        /**
         * Although typed BranchHelperFactory, this is the module passed to the Branch provider
         * factory in the app binding with id 3.
         */
        private BranchHelperFactory branchModule;

        private MagazineModule magazineModule;

        /**
         * Required before build(). Preconditions.checkNotNull throws NullPointerException on null,
         * so a null is rejected here rather than at build time. Calling this twice keeps the last
         * module.
         */
        public DaggerAppComponent.AppComponentBuilder applicationContextModule(ApplicationContextModule applicationContextModule) {
            this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
            return this;
        }

        /**
         * Checks the required module, fills in the optional ones and passes all five to the
         * component constructor. Without an application context module, checkBuilderRequirement
         * throws IllegalStateException naming the module class. Default modules are stored in the
         * builder, so a second build() reuses them. Each build() still creates a new component
         * with its own providers, so two calls give two separate graphs.
         */
        public AppComponent build() {
            Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
            if (startupModule == null) {
                this.startupModule = new StartupModule();
            }
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (branchModule == null) {
                this.branchModule = new BranchHelperFactory();
            }
            if (magazineModule == null) {
                this.magazineModule = new MagazineModule();
            }
            return new DaggerAppComponent.AppComponentImpl(applicationContextModule, startupModule, networkModule, branchModule, magazineModule);
        }

        private AppComponentBuilder() {
        }
    }

    /**
     * App-wide component. Bindings held in a provider field are created at most once per wrapper,
     * on first get(). Bindings without a field, such as the ApiClient, the interceptors, the
     * content, sources and custom feed repositories and the name supplier, are recomputed on every
     * call.
     */
    private static final class AppComponentImpl extends AppComponent {
        private final ApplicationContextModule applicationContextModule;

        private final BranchHelperFactory branchModule;

        private final StartupModule startupModule;

        private final MagazineModule magazineModule;

        private final NetworkModule networkModule;

        /**
         * Self-reference handed to every SwitchingProvider and child builder, so they can read
         * this instance's modules and provider fields when they are asked for a value.
         */
        private final DaggerAppComponent.AppComponentImpl appComponentImpl = this;

        /**
         * Every provider field below is assigned once in initialize() and read only through get().
         * The SwitchingProvider case with the matching id shows each field's inputs.
         */
        private Provider<RequestLog> requestLogProvider;

        private Provider<List<Interceptor>> networkInterceptorsProvider;

        private Provider<BranchHelper> branchHelperProvider;

        private Provider<SharedPreferences> defaultPreferencesProvider;

        private Provider<BranchProvider> branchProviderProvider;

        private Provider<SharedPreferences> featurePreferencesProvider;

        private Provider<FeatureManager> featureManagerProvider;

        /**
         * Most connected app binding. Its id 0 case reads the request log, network interceptors,
         * Branch provider and feature manager, and through them seven other bindings.
         */
        private Provider<FlipboardManager> flipboardManagerProvider;

        /**
         * Takes the Application and a String and returns Unit. It is injected into the application
         * together with the manager.
         */
        private Provider<Function2<Application, String, Unit>> startupCallbackProvider;

        /**
         * Bound to id 9, which calls getApiClient() itself. The service therefore holds the client
         * made at its first get().
         */
        private Provider<MagazineService> magazineServiceProvider;

        private Provider<OkHttpClient> httpClientProvider;

        /**
         * Built from the default SharedPreferences (id 5), which also feed the Branch provider and
         * the token store.
         */
        private Provider<UserPreferences> userPreferencesProvider;

        private Provider<Interceptor> requestLogInterceptorProvider;

        /**
         * Built from its factory with no inputs. It is read by the session store, device store and
         * both interceptors.
         */
        private Provider<RequestConfig> requestConfigProvider;

        private Provider<SharedPreferences> sessionPreferencesProvider;

        private Provider<SessionStore> sessionStoreProvider;

        private Provider<SessionProvider> sessionProviderProvider;

        private Provider<TokenStore> tokenStoreProvider;

        private Provider<TokenProvider> tokenProviderProvider;

        private Provider<FeatureFlags> featureFlagsProvider;

        private Provider<DeviceStore> deviceStoreProvider;

        private Provider<AdsRepository> adsRepositoryProvider;

        private Provider<ActivityRepository> activityRepositoryProvider;

        private Provider<CommentaryRepository> commentaryRepositoryProvider;

        private Provider<SharedStateStore> sharedStateStoreProvider;

        private Provider<MentionsRepository> mentionsRepositoryProvider;

        /**
         * Stores the modules, then creates the providers. initialize() only wraps ids, so
         * constructing the component builds no service at all.
         */
        private AppComponentImpl(ApplicationContextModule applicationContextModuleParam,
                StartupModule startupModuleParam, NetworkModule networkModuleParam,
                BranchHelperFactory branchModuleParam, MagazineModule magazineModuleParam) {
            this.applicationContextModule = applicationContextModuleParam;
            this.branchModule = branchModuleParam;
            this.startupModule = startupModuleParam;
            this.magazineModule = magazineModuleParam;
            this.networkModule = networkModuleParam;

            initialize(applicationContextModuleParam, startupModuleParam, networkModuleParam, branchModuleParam, magazineModuleParam);
        }

        /**
         * Not cached: each call wraps a fresh getApiClient() result. View model ids 5 and 6 each
         * call it, so each of those view models gets its own repository and client.
         */
        private BoardRepository customFeedRepository() {
            return CustomFeedRepositoryFactory.provideCustomFeedRepository(getApiClient());
        }

        /**
         * Assigns one provider per app binding. The SwitchingProvider keeps just the id and reads
         * the other fields only inside get(), so the assignment order need not follow
         * dependencies. For example, id 3 is assigned after ids 4 and 5, and id 0 last among its
         * inputs. Every field must be assigned before the first get(). Because get() casts
         * unchecked to T, an id that does not match a field's declared type only fails with
         * ClassCastException where the value is used.
         */
        private void initialize(final ApplicationContextModule applicationContextModuleParam,
                final StartupModule startupModuleParam, final NetworkModule networkModuleParam,
                final BranchHelperFactory branchModuleParam, final MagazineModule magazineModuleParam) {
            this.requestLogProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 1));
            this.networkInterceptorsProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 2));
            this.branchHelperProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 4));
            this.defaultPreferencesProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 5));
            this.branchProviderProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 3));
            this.featurePreferencesProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 7));
            this.featureManagerProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 6));
            this.flipboardManagerProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 0));
            this.startupCallbackProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 8));
            this.magazineServiceProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 9));
            this.httpClientProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 10));
            this.userPreferencesProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 11));
            this.requestLogInterceptorProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 12));
            this.requestConfigProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 13));
            this.sessionPreferencesProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 16));
            this.sessionStoreProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 15));
            this.sessionProviderProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 14));
            this.tokenStoreProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 18));
            this.tokenProviderProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 17));
            this.featureFlagsProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 19));
            this.deviceStoreProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 20));
            this.adsRepositoryProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 21));
            this.activityRepositoryProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 23));
            this.commentaryRepositoryProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 22));
            this.sharedStateStoreProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 24));
            this.mentionsRepositoryProvider = DoubleCheck.provider(new DaggerAppComponent.AppComponentImpl.SwitchingProvider<>(appComponentImpl, 25));
        }

        /**
         * Sets three members on the application and returns the same instance. The manager get()
         * builds ids 0 to 7 if nothing has yet. The startup callback (id 8) needs only the startup
         * module. The application hook comes straight from its factory with no caching.
         */
        private FlipboardApplication injectFlipboardApplicationMembers(FlipboardApplication application) {
            FlipboardApplicationInjector.injectFlipboardManager(application, flipboardManagerProvider.get());
            FlipboardApplicationInjector.injectStartupCallback(application, startupCallbackProvider.get());
            FlipboardApplicationInjector.injectApplicationHook(application, ApplicationHookFactory.provideApplicationHook());
            return application;
        }

        /**
         * Not cached. It wraps a new getApiClient() result on each call and is used only by view
         * model id 1.
         */
        private ContentService contentService() {
            return ContentServiceFactory.provideContentService(getApiClient());
        }

        /**
         * Fetches the Application from the context module on each call and passes it to the
         * profile-name factory. View model ids 3, 4 and 6 each receive their own supplier.
         */
        private Function0<String> stringSupplier() {
            return ProfileNameSupplierFactory.provideProfileNameSupplier(ProvideApplicationFactory.provideApplication(applicationContextModule));
        }

        /**
         * Same pattern as the name supplier: a new loader from the Application on each call. Only
         * view model id 4 uses it.
         */
        private Function2<String, Integer, Drawable> drawableLoader() {
            return ServiceIconLoaderFactory.provideServiceIconLoader(ProvideApplicationFactory.provideApplication(applicationContextModule));
        }

        /**
         * Made anew for every ApiClient. Its inputs are the request config (13), session provider
         * (14), token provider (17), user preferences (11) and feature flags (19). The session
         * provider pulls in the session store (15) and session preferences (16), and the flags
         * pull in the feature manager (6) and feature preferences (7).
         */
        private Interceptor headersInterceptor() {
            return HeadersInterceptorFactory.provideHeadersInterceptor(networkModule, requestConfigProvider.get(), sessionProviderProvider.get(), tokenProviderProvider.get(), userPreferencesProvider.get(), featureFlagsProvider.get());
        }

        /**
         * Also rebuilt for every ApiClient. It reads the same request config, token and session
         * providers and feature flags as the headers interceptor, through the same provider
         * fields, and adds the device store (20).
         */
        private Interceptor authInterceptor() {
            return AuthInterceptorFactory.provideAuthInterceptor(requestConfigProvider.get(), tokenProviderProvider.get(), sessionProviderProvider.get(), deviceStoreProvider.get(), featureFlagsProvider.get());
        }

        /**
         * A one-element immutable set holding the JSON converter. The converter factory is called
         * again each time an ApiClient is assembled.
         */
        private Set<Converter.Factory> converterFactories() {
            return ImmutableSet.of(JsonConverterFactory.provideJsonConverter());
        }

        /**
         * Not cached. It calls getApiClient() once per call and is used only by view model id 1,
         * next to contentService().
         */
        private AltavoRepository contentRepository() {
            return ContentRepositoryFactory.provideContentRepository(getApiClient());
        }

        /**
         * Not cached. Only view model id 6 uses it, and that view model also calls
         * customFeedRepository(), so it triggers two getApiClient() calls.
         */
        private SourcesRepository sourcesRepository() {
            return SourcesRepositoryFactory.provideSourcesRepository(getApiClient());
        }

        /**
         * Calls the factory with no inputs on every request. View model id 6 calls the same
         * factory directly rather than this method.
         */
        @Override
        public WebdomainRepository getCustomFeedConfig() {
            return CustomFeedConfigFactory.provideCustomFeedConfig();
        }

        /**
         * Not cached: every call builds a new client with its own headers interceptor, auth
         * interceptor and converter set. The HTTP client, user preferences and request log
         * interceptor inside it are the shared single instances. Bindings that keep a client
         * (magazine service, commentary, mentions repository) keep the one built on their first
         * get().
         */
        @Override
        public ApiClient getApiClient() {
            // Trace of a first call with an empty graph: the HTTP client builds id 10 after id 2,
            // then user preferences 11 after 5, the log interceptor 12 after 1, and the two
            // interceptors build 13, 14, 15, 16, 17, 18, 19, 6, 7 and 20. Neither the
            // FlipboardManager (0) nor the Branch bindings (3, 4) are touched.
            return ApiClientFactory.provideApiClient(networkModule, httpClientProvider.get(), userPreferencesProvider.get(), requestLogInterceptorProvider.get(), headersInterceptor(), authInterceptor(), converterFactories());
        }

        /**
         * Always an empty immutable set.
         */
        @Override
        public Set<Boolean> getViewModelFlags() {
            return ImmutableSet.of();
        }

        /**
         * Goes through the id 9 provider. The two magazine fragments and the MagazineScreenStates
         * view model read the same provider field.
         */
        @Override
        public MagazineService getMagazineService() {
            return magazineServiceProvider.get();
        }

        /**
         * Public entry for the application; it delegates to the private member injector.
         */
        @Override
        public void injectFlipboardApplication(FlipboardApplication application) {
            injectFlipboardApplicationMembers(application);
        }

        /**
         * Returns a new builder on each call, bound to this component. The caller must set an
         * ActivityRetainedModule before build().
         */
        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            return new DaggerAppComponent.ActivityRetainedCBuilder(appComponentImpl);
        }

        /**
         * One class serves every app binding: the id chosen in initialize() selects the case in
         * get(). It holds no value itself, so any reuse of a built object depends on the
         * DoubleCheck wrapper applied around it.
         */
        private static final class SwitchingProvider<T> implements Provider<T> {
            private final DaggerAppComponent.AppComponentImpl componentImpl;

            private final int id;

            SwitchingProvider(DaggerAppComponent.AppComponentImpl componentImpl, int id) {
                this.componentImpl = componentImpl;
                this.id = id;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Ids 0 to 25 each have a case. Any other id throws AssertionError carrying the
                // id, so a new binding needs both a case here and a field assigned in
                // initialize().
                switch (id) {
                    case 0:  {
                        // Arguments are evaluated left to right. A first get() therefore builds
                        // the request log (1), the network interceptors (2), the Branch helper
                        // (4), default preferences (5), the Branch provider (3), feature
                        // preferences (7) and the feature manager (6), then the manager itself.
                        return (T) FlipboardManagerFactory.provideFlipboardManager(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule), componentImpl.requestLogProvider.get(), componentImpl.networkInterceptorsProvider.get(), componentImpl.branchProviderProvider.get(), componentImpl.featureManagerProvider.get());
                    }

                    case 1:  {
                        return (T) RequestLogFactory.provideRequestLog();
                    }

                    case 2:  {
                        return (T) NetworkInterceptorsFactory.provideNetworkInterceptors();
                    }

                    case 3:  {
                        // Needs the Branch module, the Branch helper (4) and the default
                        // preferences (5).
                        return (T) BranchProviderFactory.provideBranchProvider(componentImpl.branchModule, componentImpl.branchHelperProvider.get(), componentImpl.defaultPreferencesProvider.get());
                    }

                    case 4:  {
                        // No inputs. The Branch launch activity also reads this binding directly,
                        // besides its use here through the Branch provider.
                        return (T) BranchManagerFactory.provideBranchManager();
                    }

                    case 5:  {
                        return (T) DefaultPreferencesFactory.provideDefaultPreferences(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule));
                    }

                    case 6:  {
                        // Feature defaults come straight from their factory on each manager build.
                        // Only the feature preferences (7) go through a provider.
                        return (T) FeatureManagerFactory.provideFeatureManager(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule), componentImpl.featurePreferencesProvider.get(), FeatureDefaultsFactory.provideFeatureDefaults());
                    }

                    case 7:  {
                        return (T) FeaturePreferencesFactory.provideFeaturePreferences(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule));
                    }

                    case 8:  {
                        // Needs only the startup module stored in the component. No other binding
                        // is built.
                        return (T) StartupCallbackFactory.provideStartupCallback(componentImpl.startupModule);
                    }

                    case 9:  {
                        // Calls getApiClient() rather than a cached client, so the first magazine
                        // service request also builds the whole client chain.
                        return (T) MagazineServiceFactory.provideMagazineService(componentImpl.magazineModule, componentImpl.getApiClient());
                    }

                    case 10:  {
                        // Receives the same network interceptor list (id 2) that the
                        // FlipboardManager gets.
                        return (T) HttpClientFactory.provideHttpClient(componentImpl.networkInterceptorsProvider.get());
                    }

                    case 11:  {
                        return (T) UserPreferencesFactory.provideUserPreferences(componentImpl.defaultPreferencesProvider.get());
                    }

                    case 12:  {
                        // Wraps the request log (1), which the report issue activity and report
                        // fragment also receive.
                        return (T) RequestLogInterceptorFactory.provideRequestLogInterceptor(componentImpl.requestLogProvider.get());
                    }

                    case 13:  {
                        return (T) RequestConfigFactory.provideRequestConfig();
                    }

                    case 14:  {
                        // Depends on the session store (15), so its first get() builds the session
                        // store, request config and both preference files.
                        return (T) SessionProviderFactory.provideSessionProvider(componentImpl.sessionStoreProvider.get());
                    }

                    case 15:  {
                        // Reads the Application, the request config (13) and two preference files:
                        // the default one (5) and the session one (16).
                        return (T) SessionStoreFactory.provideSessionStore(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule), componentImpl.requestConfigProvider.get(), componentImpl.defaultPreferencesProvider.get(), componentImpl.sessionPreferencesProvider.get());
                    }

                    case 16:  {
                        return (T) SessionPreferencesFactory.provideSessionPreferences(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule));
                    }

                    case 17:  {
                        // Depends only on the token store (18), which in turn needs only the
                        // default preferences (5).
                        return (T) TokenProviderFactory.provideTokenProvider(componentImpl.tokenStoreProvider.get());
                    }

                    case 18:  {
                        // Uses the same default preferences provider as the Branch provider (3)
                        // and user preferences (11).
                        return (T) TokenStoreFactory.provideTokenStore(componentImpl.defaultPreferencesProvider.get());
                    }

                    case 19:  {
                        // Reads the feature manager provider (6), the same field the
                        // FlipboardManager and CommentaryViewModel read.
                        return (T) FeatureFlagsFactory.provideFeatureFlags(componentImpl.featureManagerProvider.get());
                    }

                    case 20:  {
                        // Reads the Application and the request config (13). It is used only by
                        // the auth interceptor.
                        return (T) DeviceStoreFactory.provideDeviceStore(ProvideApplicationFactory.provideApplication(componentImpl.applicationContextModule), componentImpl.requestConfigProvider.get());
                    }

                    case 21:  {
                        return (T) DetailConfigFactory.provideDetailConfig();
                    }

                    case 22:  {
                        // Needs id 23 first, which needs the FlipboardManager (id 0). So if
                        // comments are requested first, this also builds the whole manager
                        // chain, ids 1 to 7.
                        return (T) CommentaryRepositoryFactory.provideCommentaryRepository(componentImpl.getApiClient(), componentImpl.activityRepositoryProvider.get(), MutedAuthorsFactory.provideMutedAuthors(), UsageEventBuilderFactory.provideUsageEventBuilder(), ErrorLoggerFactory.provideErrorLogger());
                    }

                    case 23:  {
                        // Unlike the other client-backed bindings, this one also needs the
                        // FlipboardManager. Its first get() builds both the client chain and ids 0
                        // to 7.
                        return (T) ActivityRepositoryFactory.provideActivityRepository(componentImpl.getApiClient(), componentImpl.flipboardManagerProvider.get());
                    }

                    case 24:  {
                        // Created directly with no factory. Because the provider is memoized,
                        // every MagazineScreenStates view model (view model id 10) shares this one
                        // store.
                        return (T) new SharedStateStore();
                    }

                    case 25:  {
                        // Gets a fresh getApiClient() result when first built. View model id 12 is
                        // its only reader.
                        return (T) MentionsRepositoryFactory.provideMentionsRepository(componentImpl.getApiClient());
                    }

                    // Reached only if a SwitchingProvider was created with an id outside 0 to 25.
                    default: {
                        throw new AssertionError(id);
                    }
                }
            }
        }
    }

    /**
     * Component created per view model request. Its sixteen providers are plain SwitchingProviders
     * with no DoubleCheck wrapper, so each get() runs the switch again. Cases that use new return
     * a fresh view model every time, while their service inputs come from the app component's
     * providers.
     */
    private static final class ViewModelCImpl extends ViewModelComponent {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private final DaggerAppComponent.ViewModelCImpl viewModelCImpl = this;

        /**
         * Raw Provider, cast to BaseProvider in getViewModelMap(). It yields whatever
         * AccountLoginModelFactory.newInstance returns.
         */
        private Provider loginProvider;

        private Provider<ActivityPubLoginViewModel> pageProvider;

        private Provider<CommentaryViewModel> searchProvider;

        private Provider<ItemFlipViewModel> commentProvider;

        private Provider<GalleNexViewModel> sectionProvider;

        private Provider<CustomFeedTuningViewModel> tocProvider;

        private Provider<CustomFeedViewModel> updateProvider;

        private Provider<BranchViewModel> mediaProvider;

        private Provider<FlipsCommentaryViewModel> coverProvider;

        private Provider<LikesCommentaryViewModel> pagerProvider;

        private Provider<MagazineScreenStates> reportProvider;

        private Provider<MagazinePickerViewModel> topicProvider;

        private Provider<MentionsViewModel> imageProvider;

        private Provider<FirstLaunchViewModel> cacheStoreProvider;

        private Provider<BranchInviteDialog> feedSettingsProvider;

        /**
         * Raw like loginProvider. It yields the TopicPickerModelFactory.newInstance result (id
         * 15).
         */
        private Provider profileProvider;

        /**
         * The SavedStateHandle and ViewModelModule are passed on to initialize(). All service
         * lookups go through the stored app component.
         */
        private ViewModelCImpl(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl,
                SavedStateHandle savedStateRegistryOwnerParam, ViewModelModule viewModelModuleParam) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;

            initialize(savedStateRegistryOwnerParam, viewModelModuleParam);
        }

        /**
         * Ids 0 to 15 follow field order here, and the same id selects the case in this class's
         * SwitchingProvider.
         */
        private void initialize(final SavedStateHandle savedStateRegistryOwnerParam,
                final ViewModelModule viewModelModuleParam) {
            this.loginProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 0);
            this.pageProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 1);
            this.searchProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 2);
            this.commentProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 3);
            this.sectionProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 4);
            this.tocProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 5);
            this.updateProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 6);
            this.mediaProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 7);
            this.coverProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 8);
            this.pagerProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 9);
            this.reportProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 10);
            this.topicProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 11);
            this.imageProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 12);
            this.cacheStoreProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 13);
            this.feedSettingsProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 14);
            this.profileProvider = new DaggerAppComponent.ViewModelCImpl.SwitchingProvider<>(componentImpl, activityRetainedImpl, viewModelCImpl, 15);
        }

        /**
         * Builds a new map on every call. Pairing follows the string each key field holds, not its
         * name. For example, syncViewModel holds the CommentaryViewModel class name and goes with
         * searchProvider, whose id 2 builds CommentaryViewModel. buildOrThrow throws
         * IllegalArgumentException on a duplicate key, so two fields holding the same class name
         * fail here.
         */
        @Override
        public Map<Class<?>, BaseProvider<ViewModel>> getViewModelMap() {
            return LazyClassKeyMap.of(ImmutableMap.<String, BaseProvider<ViewModel>>builderWithExpectedSize(16).put(ViewModelClassNames.accountLoginViewModel, ((BaseProvider) this.loginProvider)).put(ViewModelClassNames.sectionViewModel, ((BaseProvider) this.pageProvider)).put(ViewModelClassNames.syncViewModel, ((BaseProvider) this.searchProvider)).put(ViewModelClassNames.sectionNavViewModel, ((BaseProvider) this.commentProvider)).put(ViewModelClassNames.loginViewModel, ((BaseProvider) this.sectionProvider)).put(ViewModelClassNames.feedViewModel, ((BaseProvider) this.tocProvider)).put(ViewModelClassNames.profileViewModel, ((BaseProvider) this.updateProvider)).put(ViewModelClassNames.activityViewModel, ((BaseProvider) this.mediaProvider)).put(ViewModelClassNames.coverViewModel, ((BaseProvider) this.coverProvider)).put(ViewModelClassNames.updateViewModel, ((BaseProvider) this.pagerProvider)).put(ViewModelClassNames.gridViewModel, ((BaseProvider) this.reportProvider)).put(ViewModelClassNames.navigationViewModel, ((BaseProvider) this.topicProvider)).put(ViewModelClassNames.mediaViewModel, ((BaseProvider) this.imageProvider)).put(ViewModelClassNames.pickerViewModel, ((BaseProvider) this.cacheStoreProvider)).put(ViewModelClassNames.shareViewModel, ((BaseProvider) this.feedSettingsProvider)).put(ViewModelClassNames.pageViewModel, ((BaseProvider) this.profileProvider)).buildOrThrow());
        }

        /**
         * An empty immutable map: no default values for any view model class.
         */
        @Override
        public Map<Class<?>, Object> getDefaultViewModelValues() {
            return ImmutableMap.<Class<?>, Object>of();
        }

        // Class names of the view models, used as keys of the lazily resolved map.
        private static final class ViewModelClassNames {
            static String loginViewModel = "gallenex.ui.GalleNexViewModel";

            static String pageViewModel = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";

            static String navigationViewModel = "app.compose.flip.MagazinePickerViewModel";

            static String activityViewModel = "flipboard.activities.BranchViewModel";

            static String sectionViewModel = "activitypub.ActivityPubLoginViewModel";

            static String shareViewModel = "flipboard.activities.BranchInviteDialog";

            static String updateViewModel = "app.commentary.LikesCommentaryViewModel";

            static String mediaViewModel = "app.mentions.MentionsViewModel";

            static String coverViewModel = "app.commentary.FlipsCommentaryViewModel";

            static String feedViewModel = "customfeed.CustomFeedTuningViewModel";

            static String gridViewModel = "flipboard.gui.MagazineScreenStates";

            static String pickerViewModel = "flipboard.activities.FirstLaunchViewModel";

            static String profileViewModel = "customfeed.CustomFeedViewModel";

            static String syncViewModel = "app.commentary.CommentaryViewModel";

            /**
             * Nested classes use the binary name with '$', as Class.getName() spells them. A '.'
             * in this string would not match the class.
             */
            static String accountLoginViewModel = "flipboard.activities.AccountLoginActivity$a";

            static String sectionNavViewModel = "app.compose.flip.ItemFlipViewModel";
        }

        /**
         * Keeps links to all three enclosing components. Every case reads only the app component.
         */
        private static final class SwitchingProvider<T> implements Provider<T> {
            private final DaggerAppComponent.AppComponentImpl componentImpl;

            private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

            private final DaggerAppComponent.ViewModelCImpl viewModelCImpl;

            private final int id;

            SwitchingProvider(DaggerAppComponent.AppComponentImpl componentImpl,
                    DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl,
                    DaggerAppComponent.ViewModelCImpl viewModelCImpl, int id) {
                this.componentImpl = componentImpl;
                this.activityRetainedImpl = activityRetainedImpl;
                this.viewModelCImpl = viewModelCImpl;
                this.id = id;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                switch (id) {
                    case 0:  {
                        // A factory method rather than a constructor. It receives the Branch
                        // provider (id 3), which builds ids 4 and 5 on first use.
                        return (T) AccountLoginModelFactory.newInstance(componentImpl.branchProviderProvider.get());
                    }

                    case 1:  {
                        // Each argument wraps its own getApiClient() result, so building this view
                        // model calls getApiClient() twice.
                        return (T) new ActivityPubLoginViewModel(componentImpl.contentService(), componentImpl.contentRepository());
                    }

                    case 2:  {
                        // The first build here pulls in the commentary repository (22) and the
                        // activity repository (23), and through them the FlipboardManager chain.
                        // Later builds reuse those singletons.
                        return (T) new CommentaryViewModel(componentImpl.commentaryRepositoryProvider.get(), componentImpl.featureManagerProvider.get(), componentImpl.activityRepositoryProvider.get(), SocialActivityPosterFactory.provideSocialActivityPoster(), OpenSectionLinkFactory.provideOpenSectionLink(), IsServiceLoggedInFactory.provideIsServiceLoggedIn(), SignInActionFactory.provideSignInAction(), EmailConfirmedFactory.provideEmailConfirmed(), FeedbackSenderFactory.provideFeedbackSender(), MuteAuthorActionFactory.provideMuteAuthorAction(), UsageEventBuilderFactory.provideUsageEventBuilder(), CommunityGuidelinesUrlFactory.provideCommunityGuidelinesUrl());
                    }

                    case 3:  {
                        // The first argument is a lambda, so FlipboardManager.requireInstance()
                        // runs only when the view model invokes it, and it goes through that
                        // static accessor rather than this component's provider. The display-name
                        // argument is a method reference whose receiver, from
                        // provideServiceNameProvider(), is fetched when the view model is built.
                        return (T) new ItemFlipViewModel(() -> flipboard.service.FlipboardManager.requireInstance().getUserService().getApiService(), componentImpl.stringSupplier(), ProfileImageUrlFactory.provideProfileImageUrl(), AppModule.INSTANCE.provideServiceNameProvider()::getDisplayName, EmailConfirmedFactory.provideEmailConfirmed(), AppModule.INSTANCE.provideAccountEmail());
                    }

                    case 4:  {
                        // Gets a new name supplier and a new icon loader from the app component,
                        // plus the profile image URL from its factory.
                        return (T) new GalleNexViewModel(componentImpl.stringSupplier(), ProfileImageUrlFactory.provideProfileImageUrl(), componentImpl.drawableLoader());
                    }

                    case 5:  {
                        // Uses a new custom feed repository, and therefore a new getApiClient()
                        // result, per view model.
                        return (T) new CustomFeedTuningViewModel(componentImpl.customFeedRepository());
                    }

                    case 6:  {
                        // Calls getApiClient() twice, once per repository, and also makes a new
                        // name supplier on each build.
                        return (T) new CustomFeedViewModel(componentImpl.customFeedRepository(), componentImpl.sourcesRepository(), CustomFeedConfigFactory.provideCustomFeedConfig(), ProfileImageUrlFactory.provideProfileImageUrl(), componentImpl.stringSupplier());
                    }

                    case 7:  {
                        // Shares the Branch provider (3) with the account login, first launch,
                        // invite dialog and topic picker view models.
                        return (T) new BranchViewModel(componentImpl.branchProviderProvider.get());
                    }

                    case 8:  {
                        // The flips and likes view models read the same commentary repository
                        // provider (22) that CommentaryViewModel reads.
                        return (T) new FlipsCommentaryViewModel(componentImpl.commentaryRepositoryProvider.get());
                    }

                    case 9:  {
                        return (T) new LikesCommentaryViewModel(componentImpl.commentaryRepositoryProvider.get());
                    }

                    case 10:  {
                        // Also reads the magazine service (9), so a first build here creates the
                        // ApiClient chain if nothing else has.
                        return (T) new MagazineScreenStates(componentImpl.sharedStateStoreProvider.get(), componentImpl.magazineServiceProvider.get(), OpenSectionLinkFactory.provideOpenSectionLink());
                    }

                    case 11:  {
                        // All three inputs come straight from factories; no app provider is read.
                        return (T) new MagazinePickerViewModel(MagazinesFactory.provideMagazines(), ContributorMagazinesFactory.provideContributorMagazines(), LocalStoreFactory.provideLocalStore());
                    }

                    case 12:  {
                        // Reads the mentions repository provider (25); every MentionsViewModel
                        // goes through that same field.
                        return (T) new MentionsViewModel(componentImpl.mentionsRepositoryProvider.get());
                    }

                    case 13:  {
                        return (T) new FirstLaunchViewModel(componentImpl.branchProviderProvider.get());
                    }

                    case 14:  {
                        // Needs both the Branch provider and the FlipboardManager, so a first
                        // build can trigger ids 0 to 7.
                        return (T) new BranchInviteDialog(componentImpl.branchProviderProvider.get(), componentImpl.flipboardManagerProvider.get());
                    }

                    case 15:  {
                        // Same input as case 0, but keyed under the TopicPicker nested class name.
                        return (T) TopicPickerModelFactory.newInstance(componentImpl.branchProviderProvider.get());
                    }

                    // Thrown only for an id outside 0 to 15.
                    default: {
                        throw new AssertionError(id);
                    }
                }
            }
        }
    }

    /**
     * Sits between the app component and activity components. It holds one provider, for the
     * retained lifecycle, and makes activity builders linked to itself and the app component.
     */
    private static final class ActivityRetainedCImpl extends ActivityRetainedComponent {
        /**
         * Despite its name, this provider yields the ActivityRetainedLifecycle returned by
         * getActivityRetainedLifecycle().
         */
        private Provider<ActivityRetainedLifecycle> activityComponentBuilderProvider;

        private final ActivityRetainedCImpl impl = this;

        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private ActivityRetainedCImpl(DaggerAppComponent.AppComponentImpl componentImpl,
                ActivityRetainedModule activityRetainedModuleParam) {
            this.componentImpl = componentImpl;

            initialize(activityRetainedModuleParam);
        }

        /**
         * Wraps id 0 in DoubleCheck, so getActivityRetainedLifecycle() reads through the same
         * wrapper on every call.
         */
        private void initialize(final ActivityRetainedModule activityRetainedModuleParam) {
            this.activityComponentBuilderProvider = DoubleCheck.provider(new DaggerAppComponent.ActivityRetainedCImpl.SwitchingProvider<>(componentImpl, impl, 0));
        }

        /**
         * Returns a new builder on each call. Every activity component it builds shares this
         * retained component.
         */
        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            return new DaggerAppComponent.ActivityCBuilder(componentImpl, impl);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return activityComponentBuilderProvider.get();
        }

        private static final class SwitchingProvider<T> implements Provider<T> {
            private final DaggerAppComponent.AppComponentImpl componentImpl;

            private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

            private final int id;

            SwitchingProvider(DaggerAppComponent.AppComponentImpl componentImpl,
                    DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl, int id) {
                this.componentImpl = componentImpl;
                this.activityRetainedImpl = activityRetainedImpl;
                this.id = id;
            }

            /**
             * Only id 0 is valid. Any other id throws AssertionError with the id, and the
             * lifecycle comes from its factory with no inputs.
             */
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                if (id != 0) {
                    throw new AssertionError(id);
                }
                return (T) ActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
            }
        }
    }

    /**
     * Per-activity component. Its member injection writes app-level bindings into activity fields,
     * and it caches nothing of its own.
     */
    private static final class ActivityCImpl extends ActivityComponent {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private final DaggerAppComponent.ActivityCImpl activityImpl = this;

        private ActivityCImpl(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl,
                Activity activityParam) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }

        /**
         * Sets the Branch provider before the helper. Getting the provider (3) already builds the
         * helper (4), so the second get() returns through the same helper provider.
         */
        private BranchLaunchActivity injectBranchLaunchActivityMembers(BranchLaunchActivity activity) {
            BranchLaunchActivityInjector.injectBranchProvider(activity, componentImpl.branchProviderProvider.get());
            BranchLaunchActivityInjector.injectBranchHelper(activity, componentImpl.branchHelperProvider.get());
            return activity;
        }

        /**
         * The manager get() builds ids 0 to 7 on first use, so opening this activity first can be
         * the point where that chain is created.
         */
        private ComposeBridgeActivity injectComposeBridgeActivityMembers(ComposeBridgeActivity activity) {
            ComposeBridgeActivityInjector.injectFlipboardManager(activity, componentImpl.flipboardManagerProvider.get());
            return activity;
        }

        /**
         * Reads the app binding with id 21 into the activity's ads repository member.
         */
        private DetailActivity injectDetailActivityMembers(DetailActivity activity) {
            DetailActivityInjector.injectAdsRepository(activity, componentImpl.adsRepositoryProvider.get());
            return activity;
        }

        /**
         * Shares the Branch provider (3) with the launch activity and the Branch-based view
         * models.
         */
        private FirstLaunchCoverActivity injectFirstLaunchCoverActivityMembers(FirstLaunchCoverActivity activity) {
            FirstLaunchCoverActivityInjector.injectBranchProvider(activity, componentImpl.branchProviderProvider.get());
            return activity;
        }

        /**
         * Reads the request log (1), the same provider field the report fragment receives.
         */
        private ReportIssueActivity injectReportIssueActivityMembers(ReportIssueActivity activity) {
            ReportIssueActivityInjector.injectRequestLog(activity, componentImpl.requestLogProvider.get());
            return activity;
        }

        /**
         * Pairs the Boolean key map with a new ViewModelCBuilder on each call. That builder
         * carries this activity's parent components, so every view model component it builds
         * resolves through the same app component.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltCompatFactory() {
            return InternalFactoryFactoryCreator.create(getViewModelKeys(), new DaggerAppComponent.ViewModelCBuilder(componentImpl, activityRetainedImpl));
        }

        @Override
        public void injectDetailActivity(DetailActivity detailActivity) {
            injectDetailActivityMembers(detailActivity);
        }

        @Override
        public void injectBranchLaunchActivity(BranchLaunchActivity branchLaunchActivity) {
            injectBranchLaunchActivityMembers(branchLaunchActivity);
        }

        /**
         * No members are set for this activity. The same holds for the section, local TV, entry,
         * account login and recommended follow activities below.
         */
        @Override
        public void injectTopicPickerActivity(TopicPickerActivity topicPickerActivity) {
        }

        @Override
        public void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity firstLaunchCoverActivity) {
            injectFirstLaunchCoverActivityMembers(firstLaunchCoverActivity);
        }

        @Override
        public void injectReportIssueActivity(ReportIssueActivity reportIssueActivity) {
            injectReportIssueActivityMembers(reportIssueActivity);
        }

        @Override
        public void injectSectionActivity(SectionActivity sectionActivity) {
        }

        @Override
        public void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity flipboardLocalTvActivity) {
        }

        @Override
        public void injectEntryActivity(EntryActivity entryActivity) {
        }

        @Override
        public void injectAccountLoginActivity(AccountLoginActivity accountLoginActivity) {
        }

        @Override
        public void injectRecommendedFollowActivity(RecommendedFollowActivity recommendedFollowActivity) {
        }

        @Override
        public void injectComposeBridgeActivity(ComposeBridgeActivity composeBridgeActivity) {
            injectComposeBridgeActivityMembers(composeBridgeActivity);
        }

        /**
         * Returns a new builder linked to this activity and its parents. The fragment must be set
         * before build().
         */
        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            return new DaggerAppComponent.FragmentCBuilder(componentImpl, activityRetainedImpl, activityImpl);
        }

        /**
         * Holds the same sixteen class names as the provider map in ViewModelCImpl, here mapped to
         * the Boolean each key module returns. A new map is built on each call. When adding or
         * removing a view model, both name lists and both maps have to change together.
         */
        public Map<Class<?>, Boolean> getViewModelKeys() {
            return LazyClassKeyMap.of(ImmutableMap.<String, Boolean>builderWithExpectedSize(16).put(ViewModelKeyNames.accountLoginModel, AccountLoginModelKeyModule.provide()).put(ViewModelKeyNames.contentModel, ActivityPubLoginViewModelKeyModule.provide()).put(ViewModelKeyNames.notificationsModel, CommentaryViewModelKeyModule.provide()).put(ViewModelKeyNames.searchModel, ItemFlipViewModelKeyModule.provide()).put(ViewModelKeyNames.shareModel, GalleNexViewModelKeyModule.provide()).put(ViewModelKeyNames.customFeedModel, CustomFeedTuningViewModelKeyModule.provide()).put(ViewModelKeyNames.customFeedSourcesModel, CustomFeedViewModelKeyModule.provide()).put(ViewModelKeyNames.inviteModel, BranchViewModelKeyModule.provide()).put(ViewModelKeyNames.notificationsListModel, FlipsCommentaryViewModelKeyModule.provide()).put(ViewModelKeyNames.notificationsDetailModel, LikesCommentaryViewModelKeyModule.provide()).put(ViewModelKeyNames.magazineModel, MagazineScreenStatesKeyModule.provide()).put(ViewModelKeyNames.searchSuggestionsModel, MagazinePickerViewModelKeyModule.provide()).put(ViewModelKeyNames.itemModel, MentionsViewModelKeyModule.provide()).put(ViewModelKeyNames.followModel, FirstLaunchViewModelKeyModule.provide()).put(ViewModelKeyNames.onboardingModel, BranchInviteDialogKeyModule.provide()).put(ViewModelKeyNames.topicPickerModel, TopicPickerViewModelKeyModule.provide()).buildOrThrow());
        }

        // Class names of the view models, used as keys of the lazily resolved map.
        private static final class ViewModelKeyNames {
            static String searchModel = "app.compose.flip.ItemFlipViewModel";

            static String searchSuggestionsModel = "app.compose.flip.MagazinePickerViewModel";

            static String inviteModel = "flipboard.activities.BranchViewModel";

            static String customFeedModel = "customfeed.CustomFeedTuningViewModel";

            static String accountLoginModel = "flipboard.activities.AccountLoginActivity$a";

            static String magazineModel = "flipboard.gui.MagazineScreenStates";

            static String notificationsListModel = "app.commentary.FlipsCommentaryViewModel";

            static String shareModel = "gallenex.ui.GalleNexViewModel";

            static String notificationsDetailModel = "app.commentary.LikesCommentaryViewModel";

            static String onboardingModel = "flipboard.activities.BranchInviteDialog";

            static String itemModel = "app.mentions.MentionsViewModel";

            static String contentModel = "activitypub.ActivityPubLoginViewModel";

            static String customFeedSourcesModel = "customfeed.CustomFeedViewModel";

            static String notificationsModel = "app.commentary.CommentaryViewModel";

            /**
             * The '$' form of a nested class name. It must stay identical to
             * ViewModelClassNames.pageViewModel for the two maps to agree.
             */
            static String topicPickerModel = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";

            static String followModel = "flipboard.activities.FirstLaunchViewModel";
        }
    }

    /**
     * Per-fragment component. Its injections read only app-level providers through componentImpl.
     */
    private static final class FragmentCImpl extends FragmentComponent {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private final DaggerAppComponent.ActivityCImpl activityImpl;

        private final DaggerAppComponent.FragmentCImpl fragmentImpl = this;

        private FragmentCImpl(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl,
                DaggerAppComponent.ActivityCImpl activityImpl,
                Fragment fragmentParam) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
            this.activityImpl = activityImpl;
        }

        /**
         * Receives the magazine service (9), the same provider the edit fragment reads, so both
         * fragments go through one client-backed service.
         */
        private MagazineListFragment injectMagazineListFragmentMembers(MagazineListFragment fragment) {
            MagazineListFragmentInjector.injectMagazineService(fragment, componentImpl.magazineServiceProvider.get());
            return fragment;
        }

        /**
         * Getting the manager builds ids 0 to 7 if no earlier caller has.
         */
        private ProfileFragment injectProfileFragmentMembers(ProfileFragment fragment) {
            ProfileFragmentInjector.injectFlipboardManager(fragment, componentImpl.flipboardManagerProvider.get());
            return fragment;
        }

        private ReportFragment injectReportFragmentMembers(ReportFragment fragment) {
            ReportFragmentInjector.injectRequestLog(fragment, componentImpl.requestLogProvider.get());
            return fragment;
        }

        private MagazineEditFragment injectMagazineEditFragmentMembers(MagazineEditFragment fragment) {
            MagazineEditFragmentInjector.injectMagazineService(fragment, componentImpl.magazineServiceProvider.get());
            return fragment;
        }

        /**
         * Delegates to the parent activity component, so fragments use the activity's key map and
         * get a new ViewModelCBuilder each call.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltCompatFactory() {
            return activityImpl.getHiltCompatFactory();
        }

        @Override
        public void injectProfileFragment(ProfileFragment arg0) {
            injectProfileFragmentMembers(arg0);
        }

        /**
         * No members are set for this fragment; likewise for the content fragment below.
         */
        @Override
        public void injectSheetFragment(SheetFragment arg0) {
        }

        @Override
        public void injectMagazineEditFragment(MagazineEditFragment arg0) {
            injectMagazineEditFragmentMembers(arg0);
        }

        @Override
        public void injectMagazineListFragment(MagazineListFragment arg0) {
            injectMagazineListFragmentMembers(arg0);
        }

        @Override
        public void injectReportFragment(ReportFragment arg0) {
            injectReportFragmentMembers(arg0);
        }

        @Override
        public void injectContentFragment(AltavoLoginFragment arg0) {
        }
    }

    /**
     * Both setters must be called before build(). Each rejects null with NullPointerException, and
     * build() throws IllegalStateException naming the missing class. The builder keeps its values
     * after build(), so building again gives another component with the same inputs.
     */
    private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private SavedStateHandle savedStateRegistryOwnerParam;

        private ViewModelModule viewModelModuleParam;

        private ViewModelCBuilder(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }

        @Override
        public DaggerAppComponent.ViewModelCBuilder setViewModelModule(ViewModelModule viewModelModule) {
            this.viewModelModuleParam = Preconditions.<ViewModelModule>checkNotNull(viewModelModule);
            return this;
        }

        @Override
        public DaggerAppComponent.ViewModelCBuilder setSavedStateRegistryOwner(SavedStateHandle savedStateHandle
        ) {
            this.savedStateRegistryOwnerParam = Preconditions.<SavedStateHandle>checkNotNull(savedStateHandle);
            return this;
        }

        /**
         * Checks the SavedStateHandle first, so when both values are missing the error names
         * SavedStateHandle.
         */
        @Override
        public ViewModelComponent build() {
            Preconditions.checkBuilderRequirement(savedStateRegistryOwnerParam, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(viewModelModuleParam, ViewModelModule.class);
            return new DaggerAppComponent.ViewModelCImpl(componentImpl, activityRetainedImpl, savedStateRegistryOwnerParam, viewModelModuleParam);
        }
    }

    /**
     * Created by an activity component and bound to it, so every fragment component it builds
     * shares that activity's parents.
     */
    private static final class FragmentCBuilder implements FragmentComponentBuilder {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private final DaggerAppComponent.ActivityCImpl activityImpl;

        private Fragment fragmentParam;

        private FragmentCBuilder(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl,
                DaggerAppComponent.ActivityCImpl activityImpl) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
            this.activityImpl = activityImpl;
        }

        @Override
        public DaggerAppComponent.FragmentCBuilder setFragment(Fragment fragment) {
            this.fragmentParam = Preconditions.<Fragment>checkNotNull(fragment);
            return this;
        }

        /**
         * Fails with IllegalStateException unless setFragment ran, and each call gives a new
         * fragment component.
         */
        @Override
        public FragmentComponent build() {
            Preconditions.checkBuilderRequirement(fragmentParam, Fragment.class);
            return new DaggerAppComponent.FragmentCImpl(componentImpl, activityRetainedImpl, activityImpl, fragmentParam);
        }
    }

    /**
     * Created by a retained component. Every activity component it builds links to that retained
     * component and to the app component.
     */
    private static final class ActivityCBuilder implements ActivityComponentBuilder {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private final DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl;

        private Activity activityParam;

        private ActivityCBuilder(DaggerAppComponent.AppComponentImpl componentImpl,
                DaggerAppComponent.ActivityRetainedCImpl activityRetainedImpl) {
            this.componentImpl = componentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }

        @Override
        public DaggerAppComponent.ActivityCBuilder setActivity(Activity activity) {
            this.activityParam = Preconditions.<Activity>checkNotNull(activity);
            return this;
        }

        /**
         * Fails with IllegalStateException unless setActivity ran, and each call gives a new
         * activity component.
         */
        @Override
        public ActivityComponent build() {
            Preconditions.checkBuilderRequirement(activityParam, Activity.class);
            return new DaggerAppComponent.ActivityCImpl(componentImpl, activityRetainedImpl, activityParam);
        }
    }

    /**
     * Created by the app component's retainedComponentBuilder(). The module setter is the only
     * input.
     */
    private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
        private final DaggerAppComponent.AppComponentImpl componentImpl;

        private ActivityRetainedModule activityRetainedModuleParam;

        private ActivityRetainedCBuilder(DaggerAppComponent.AppComponentImpl componentImpl) {
            this.componentImpl = componentImpl;
        }

        /**
         * Fails unless setActivityRetainedModule ran. Each build gives a new retained component
         * with its own lifecycle provider.
         */
        @Override
        public ActivityRetainedComponent build() {
            Preconditions.checkBuilderRequirement(activityRetainedModuleParam, ActivityRetainedModule.class);
            return new DaggerAppComponent.ActivityRetainedCImpl(componentImpl, activityRetainedModuleParam);
        }

        @Override
        public DaggerAppComponent.ActivityRetainedCBuilder setActivityRetainedModule(ActivityRetainedModule activityRetainedModule) {
            this.activityRetainedModuleParam = Preconditions.<ActivityRetainedModule>checkNotNull(activityRetainedModule);
            return this;
        }
    }
}

package network

import features.FeatureFlags
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import session.RequestConfig
import session.SessionProvider
import session.TokenProvider
import session.UserPreferences

/**
 * How the app's API clients are made.
 */
class NetworkModule {

    /**
     * The client's interceptors run in this order: common parameters, who the request is for,
     * then the request log (which so records the full URL). The server address is read from the
     * user's preferences now, so a changed address applies to clients made afterwards.
     */
    fun provideApiClient(
        httpClient: OkHttpClient,
        userPreferences: UserPreferences,
        requestLogInterceptor: Interceptor,
        headersInterceptor: Interceptor,
        authInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>,
    ): ApiClient {
        val client = httpClient.newBuilder()
            .addInterceptor(headersInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(requestLogInterceptor)
            .build()
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing.
        val baseUrl = userPreferences.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(NetworkResultCallAdapterFactory())
            .apply { converterFactories.forEach { addConverterFactory(it) } }
            .build()
        return ApiClient(retrofit)
    }

    /**
     * The session and token are the auth interceptor's; the common parameters need only the
     * request config, the user's preferences and the feature flags.
     */
    fun provideHeadersInterceptor(
        requestConfig: RequestConfig,
        sessionProvider: SessionProvider,
        tokenProvider: TokenProvider,
        userPreferences: UserPreferences,
        featureFlags: FeatureFlags,
    ): Interceptor = HeadersInterceptor(requestConfig, userPreferences, featureFlags)
}

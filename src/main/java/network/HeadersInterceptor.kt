package network

import features.FeatureFlags
import okhttp3.Interceptor
import okhttp3.Response
import session.RequestConfig
import session.UserPreferences

/**
 * Adds the query parameters every API request carries: the app version (ver), the device, the
 * locale and language (unless the call set them), the app ("flipboard") and, with the vertical feed
 * layout on, variant=ngl.
 */
class HeadersInterceptor(
    private val requestConfig: RequestConfig,
    private val userPreferences: UserPreferences,
    private val featureFlags: FeatureFlags,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalUrl = request.url
        val url = originalUrl.newBuilder().apply {
            addQueryParameter("ver", requestConfig.versionName)
            addQueryParameter("device", requestConfig.deviceHeader)
            if (originalUrl.queryParameter("locale") == null) {
                addQueryParameter("locale", userPreferences.locale)
            }
            if (originalUrl.queryParameter("lang") == null) {
                addQueryParameter("lang", userPreferences.language)
            }
            addQueryParameter("app", "flipboard")
            if (featureFlags.isNglEnabled) {
                addQueryParameter("variant", "ngl")
            }
        }.build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}

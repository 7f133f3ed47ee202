package http

import features.FeatureFlags
import okhttp3.Interceptor
import okhttp3.Response
import session.DeviceStore
import session.RequestConfig
import session.SessionProvider
import session.TokenProvider

/**
 * Says who a request is for: adds the user, job and device ids as query parameters (userid,
 * jobid, udid, tuuid; a userid the call set itself is kept), puts the user id in place of a
 * "{uid}" path segment (the API's paths name it and no call binds it), and sends the access token
 * when there is one. With request tracing on, asks the server to trace it (jaeger-debug-id).
 */
class AuthInterceptor(
    private val requestConfig: RequestConfig,
    private val tokenProvider: TokenProvider,
    private val sessionProvider: SessionProvider,
    private val deviceStore: DeviceStore,
    private val featureFlags: FeatureFlags,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalUrl = request.url
        val userId = originalUrl.queryParameter("userid") ?: sessionProvider.userId
        val udid = deviceStore.udid
        val url = originalUrl.newBuilder().apply {
            if (originalUrl.queryParameter("userid") == null) {
                addQueryParameter("userid", userId)
            }
            addQueryParameter("jobid", requestConfig.jobId)
            addQueryParameter("udid", udid)
            addQueryParameter("tuuid", deviceStore.tuuid)
            val uidIndex = originalUrl.pathSegments.indexOf("{uid}")
            if (uidIndex >= 0) {
                setPathSegment(uidIndex, userId)
            }
        }.build()
        val builder = request.newBuilder().url(url)
        tokenProvider.token()?.let { builder.header("Authorization", "Bearer $it") }
        if (featureFlags.isRequestTracingEnabled) {
            builder.addHeader("jaeger-debug-id", "$udid-${requestConfig.jobId}")
        }
        return chain.proceed(builder.build())
    }
}

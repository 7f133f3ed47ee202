package flipboard.io

import android.content.Context
import android.net.ConnectivityManager
import flipboard.service.AppPreferences
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The app's network access: the one base [OkHttpClient] that every API client builds on (it carries
 * the app's network interceptors, such as the request log), the job id sent with each request, and
 * whether the device is connected.
 */
class NetworkService(
    private val context: Context,
    private val networkInterceptors: List<Interceptor>,
) {
    /** One id for this run of the app; the server groups a run's requests by it. */
    private val jobId: String = UUID.randomUUID().toString()

    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            networkInterceptors.forEach { addNetworkInterceptor(it) }
        }.build()
    }

    fun getClient(): OkHttpClient = baseClient

    fun getJobId(): String = jobId

    /**
     * A web view of the app started loading [url]: traffic outside this client, noted in the
     * network log.
     */
    fun trackPageStart(url: String) {
        flipboard.util.Logger.create("network").info("web page start: %s", url)
    }

    /**
     * What may be loaded over mobile data: "enabled" (everything), "ondemand_video_only" (videos
     * on tap), "ondemand" (images and videos on tap) or "disabled" (Wi-Fi only). Stored as
     * "mobile_data" in the app's preferences.
     */
    fun getMobileDataSetting(): String =
        AppPreferences.sharedPreferences().getString(PREF_MOBILE_DATA, null) ?: MOBILE_DATA_ENABLED

    fun setMobileDataSetting(setting: String) {
        AppPreferences.sharedPreferences().edit().putString(PREF_MOBILE_DATA, setting).apply()
    }

    /** True when there is an active, connected network. */
    /** The kind of network in use: "wifi", "mobile", "ethernet", "other", or "none". */
    fun getConnectionType(): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
        return when {
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    fun isConnected(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    /**
     * The device's network each time it comes up ([ConnectedState]) or goes away
     * ([DisconnectedState]), for as long as it is subscribed to.
     */
    fun networkStates(): pb.l_2<NetworkState> = pb.l_2.wrap(
        io.reactivex.rxjava3.core.Observable.create<NetworkState> { emitter ->
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivity == null) {
                emitter.onComplete()
                return@create
            }
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    emitter.onNext(ConnectedState)
                }

                override fun onLost(network: android.net.Network) {
                    emitter.onNext(DisconnectedState)
                }
            }
            connectivity.registerDefaultNetworkCallback(callback)
            emitter.setCancellable { connectivity.unregisterNetworkCallback(callback) }
        }
    )

    /** True on a network the system marks as metered (usually mobile data). */
    fun isMeteredNetwork(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return connectivity.isActiveNetworkMetered
    }

    /** True when the system restricts this app's background data (Data Saver on for the app). */
    fun isRestrictedNetwork(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    /**
     * True when images wait for a tap: on a metered network with the mobile data setting at
     * "ondemand" (images and videos on tap).
     */
    fun shouldLoadImagesOnDemand(): Boolean =
        isMeteredNetwork() && getMobileDataSetting() == MOBILE_DATA_ON_DEMAND

    companion object {
        private const val PREF_MOBILE_DATA = "mobile_data"
        const val MOBILE_DATA_ENABLED = "enabled"
        const val MOBILE_DATA_ON_DEMAND = "ondemand"
    }
}

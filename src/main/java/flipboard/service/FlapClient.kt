package flipboard.service

import flipboard.io.NetworkService
import flipboard.json.JsonParser
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's client of its content server: [service] is the server's API ([FlipboardApi]) on the
 * app's base HTTP client, its JSON read by the app's [JsonParser]. The server's address comes from
 * [FlapSettings] and is read once, when the API is first used.
 */
class FlapClient(private val networkService: NetworkService) {

    val service: FlipboardApi by lazy { buildService() }

    private fun buildService(): FlipboardApi {
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing.
        val baseUrl = FlapSettings.flapBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .addCallAdapterFactory(ke.h_2.d())
            .client(networkService.getClient())
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(JsonParser.gson()))
            .build()
            .create(FlipboardApi::class.java)
    }
}

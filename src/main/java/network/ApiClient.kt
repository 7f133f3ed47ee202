package network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * A client of the content server: Retrofit on the app's HTTP client with the API's interceptors
 * and converters. [create] gives an implementation of an API interface.
 */
class ApiClient(private val retrofit: Retrofit) {

    val httpClient: OkHttpClient get() = retrofit.callFactory() as OkHttpClient

    val baseUrl: String get() = retrofit.baseUrl().toString()

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}

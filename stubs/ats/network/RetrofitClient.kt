// Stand-in for the identity-envelope (ATS) SDK's network client under its build-time name (the SDK is
// not served here): a Retrofit client of the SDK's bloom filter service at the address it is given.
// The SDK's own service can't be reached from here; the tests give it the stand-in server's address.
package ats.network

import com.selmemex.ats.model.BloomFilterResponse
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class RetrofitClient(baseUrl: String) {

    private val service = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create()).build()
        .create(BloomFilterService::class.java)

    fun bloomFilterApi(): BloomFilterApi = BloomFilterApi(service)

    interface BloomFilterService {
        /** The deals' active bloom filters for the SDK's key and configuration. */
        @GET("ats/bloomfilters")
        suspend fun getBloomFilters(
            @Header("sdk-access-key") apiKey: String?,
            @Query("configId") configId: String,
        ): Response<List<BloomFilterResponse>>
    }

    class BloomFilterApi(private val service: BloomFilterService) {
        suspend fun getBloomFilters(apiKey: String?, configId: String): ApiResponse<List<BloomFilterResponse>> =
            ApiResponse(service.getBloomFilters(apiKey, configId))
    }

    /** A service answer: its body when it succeeded, else its status and error text. */
    class ApiResponse<T>(private val response: Response<T>) {
        fun isSuccessful(): Boolean = response.isSuccessful
        fun body(): T? = response.body()
        fun errorMessage(): String = "${response.code()} ${response.errorBody()?.string().orEmpty()}"
    }
}

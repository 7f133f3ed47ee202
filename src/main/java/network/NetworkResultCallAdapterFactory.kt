package network

import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets an API's suspend functions return [NetworkResult]: a failed call (no connection, an HTTP
 * error status, a body that does not parse) becomes [NetworkResult.Error] instead of an exception.
 */
class NetworkResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A suspend function's return type reaches the factory as Call<NetworkResult<T>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != NetworkResult::class.java || resultType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, resultType)
        return object : CallAdapter<Any, Call<NetworkResult<Any>>> {
            override fun responseType(): Type = bodyType
            override fun adapt(call: Call<Any>): Call<NetworkResult<Any>> = NetworkResultCall(call)
        }
    }

    private class NetworkResultCall<T : Any>(private val delegate: Call<T>) : Call<NetworkResult<T>> {

        override fun enqueue(callback: Callback<NetworkResult<T>>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    callback.onResponse(this@NetworkResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    callback.onResponse(this@NetworkResultCall, Response.success(NetworkResult.Error(t)))
                }
            })
        }

        override fun execute(): Response<NetworkResult<T>> = try {
            Response.success(toResult(delegate.execute()))
        } catch (e: Exception) {
            Response.success(NetworkResult.Error(e))
        }

        private fun toResult(response: Response<T>): NetworkResult<T> {
            val body = response.body()
            return if (response.isSuccessful && body != null) {
                NetworkResult.Success(body)
            } else {
                NetworkResult.Error(HttpException(response), response.code())
            }
        }

        override fun clone(): Call<NetworkResult<T>> = NetworkResultCall(delegate.clone())
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}

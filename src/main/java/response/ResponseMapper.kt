package response

import com.flipboard.networking.flap.data.FlapResult
import network.NetworkResult
import resource.ErrorKind.ErrorInfo
import resource.Resource
import java.io.IOException

/** Reads the content server's answers. */
object ResponseMapper {

    /** The server's answer when the call got one; null when the call failed. */
    fun flapResult(result: NetworkResult<*>): FlapResult? =
        (result as? NetworkResult.Success<*>)?.value as? FlapResult

    /**
     * [extract]'s data from an answer the server marked successful; else an error with the
     * server's message, or the failed call's.
     */
    fun <T : FlapResult, R> api(result: NetworkResult<T>, extract: (T) -> R): Resource<R> = when (result) {
        is NetworkResult.Success -> if (result.value.success) {
            Resource.Success(extract(result.value))
        } else {
            Resource.Error(ErrorInfo(result.value.errorMessage ?: result.value.message))
        }
        is NetworkResult.Error -> Resource.Error(ErrorInfo(result.error?.message))
    }

    /** True when [throwable] is the connection failing rather than the server refusing. */
    fun isNetworkException(throwable: Throwable): Boolean = throwable is IOException
}

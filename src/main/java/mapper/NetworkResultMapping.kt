package mapper

import network.NetworkResult
import resource.ErrorKind.ErrorInfo
import resource.Resource

/**
 * The call's outcome as data for a screen: a success's body through [transform], or an error
 * with the failure's message.
 */
fun <T, R> NetworkResult<T>.map(transform: (T) -> R): Resource<R> =
    when (this) {
        is NetworkResult.Success -> Resource.Success(transform(value))
        is NetworkResult.Error -> Resource.Error(ErrorInfo(error?.message))
    }

package network

/**
 * The outcome of a call to the content server: [Success] with the parsed body, or [Error] when the
 * call failed (no connection, an HTTP error status, a body that does not parse).
 */
sealed class NetworkResult<out T> {
    class Success<out T>(val value: T) : NetworkResult<T>()

    /** [code] is the HTTP status when the server answered, else null. */
    class Error(val error: Throwable?, val code: Int? = null) : NetworkResult<Nothing>()
}

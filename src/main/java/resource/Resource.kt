package resource

import resource.ErrorKind.ErrorInfo

/** Data loaded for a screen: [Success] with it, or [Error] saying why there is none. */
sealed class Resource<out T> {
    class Success<out T>(val data: T) : Resource<T>()

    class Error<out T>(val errorInfo: ErrorInfo) : Resource<T>()
}

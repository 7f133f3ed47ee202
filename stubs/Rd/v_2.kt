// Build-time name of OkHttp's HttpUrl (final, so held): the members the app calls, handed on to the real class.
package Rd

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class v_2(val url: HttpUrl) {
    fun i(): String = url.host
    fun y(): String? = url.topPrivateDomain()

    /** Build-time name of HttpUrl.Companion. */
    companion object k {
        @JvmStatic
        fun f(url: String): v_2? = url.toHttpUrlOrNull()?.let(::v_2)
    }
}

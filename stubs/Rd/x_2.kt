// Build-time name of OkHttp's MediaType (final, so held): the factory the app calls, handed on to the real class.
package Rd

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

class x_2(val mediaType: MediaType) {
    override fun toString(): String = mediaType.toString()

    /** Build-time name of MediaType.Companion. */
    companion object e {
        @JvmStatic
        fun b(mediaType: String): x_2? = mediaType.toMediaTypeOrNull()?.let(::x_2)
    }
}

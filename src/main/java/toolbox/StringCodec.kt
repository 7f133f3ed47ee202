package toolbox

import java.net.URLDecoder

/**
 * Decodes the payloads that web pages hand back to the app inside URLs: the login page returns
 * its result as percent-encoded JSON after `flipboard://yoyo?json=`.
 */
object StringCodec {
    /** The URL-decoded (UTF-8) form of [encoded]. */
    @JvmStatic
    fun decode(encoded: String): String = URLDecoder.decode(encoded, "UTF-8")
}

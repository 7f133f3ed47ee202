// Build-time name of okio's ByteString (held): the members the app calls, handed on to the real class.
package fe

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class h_2(val byteString: ByteString) {
    fun F(): h_2 = h_2(byteString.sha256())
    fun p(): String = byteString.hex()
    override fun toString(): String = byteString.toString()

    /** Build-time name of ByteString.Companion. */
    companion object d {
        @JvmStatic
        fun d(text: String): h_2 = h_2(text.encodeUtf8())
    }
}

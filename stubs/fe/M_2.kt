// Build-time name of okio's Okio functions class: the member the app calls, handed on to the real function.
package fe

import okio.Source
import okio.buffer

object M_2 {
    @JvmStatic
    fun d(source: Source): g_2 = g_2(source.buffer())
}

// Build-time name of okio's BufferedSource (sealed, so held): a Source handing on to the real one, with the member the app calls.
package fe

import okio.BufferedSource
import okio.Source
import java.io.InputStream

class g_2(val source: BufferedSource) : Source by source {
    fun e1(): InputStream = source.inputStream()
}

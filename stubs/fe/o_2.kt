// Build-time name of okio's ForwardingSource: read under its build-time name l0, handed on to the real class.
package fe

import okio.Buffer
import okio.ForwardingSource
import okio.Source

abstract class o_2(delegate: Source) : ForwardingSource(delegate) {
    open fun l0(sink: Buffer, byteCount: Long): Long = super.read(sink, byteCount)

    final override fun read(sink: Buffer, byteCount: Long): Long = l0(sink, byteCount)
}

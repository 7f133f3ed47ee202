package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

/**
 * A form body sent deflate-compressed (zlib format), for endpoints declared with
 * "Content-Encoding: deflate": it compresses [body] as it is written.
 */
class QueryRequestBody(private val body: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    /** Unknown until compressed. */
    override fun contentLength(): Long = -1

    override fun writeTo(sink: BufferedSink) {
        val deflater = Deflater()
        val compressed = DeflaterSink(sink, deflater).buffer()
        body.writeTo(compressed)
        compressed.close()
    }
}

// Build-time name of OkHttp's RequestBody: a RequestBody handing every call on to a real one, with the factory the app calls.
package Rd

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import java.io.File

class C_2(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    override fun isDuplex(): Boolean = body.isDuplex()
    override fun isOneShot(): Boolean = body.isOneShot()

    /** Build-time name of RequestBody.Companion. */
    object a {
        @JvmStatic
        fun f(file: File, contentType: x_2?): C_2 = C_2(file.asRequestBody(contentType?.mediaType))
    }
}

// Build-time name of OkHttp's ResponseBody: a ResponseBody handing every call on to a real one, with the members the app calls.
package Rd

import fe.g_2
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource

class E_2(private val body: ResponseBody) : ResponseBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun source(): BufferedSource = body.source()
    override fun close() = body.close()

    fun h(): Long = contentLength()
    fun s(): g_2 = g_2(source())
}

package flipboard.io

import okhttp3.Interceptor

/**
 * Keeps the most recent network requests (method, URL, status and time taken), newest last, for
 * bug reports and the debug screens. [getInterceptor] records each request that passes through it.
 */
class RequestLog(private val capacity: Int = 100) {

    class Entry(val method: String, val url: String, val code: Int, val millis: Long) {
        override fun toString(): String = "$method $url -> $code (${millis}ms)"
    }

    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun entries(): List<Entry> = entries.toList()

    @Synchronized
    private fun add(entry: Entry) {
        if (entries.size == capacity) {
            entries.removeFirst()
        }
        entries.addLast(entry)
    }

    fun getInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val start = System.currentTimeMillis()
        try {
            chain.proceed(request).also { response ->
                add(Entry(request.method, request.url.toString(), response.code, System.currentTimeMillis() - start))
            }
        } catch (e: java.io.IOException) {
            add(Entry(request.method, request.url.toString(), -1, System.currentTimeMillis() - start))
            throw e
        }
    }
}

// Build-time name of OkHttp's Interceptor: intercept under its build-time name a, handed on to the real interface.
package Rd

import okhttp3.Interceptor
import okhttp3.Response

interface w_2 : Interceptor {
    fun a(chain: a_2): D_2

    override fun intercept(chain: Interceptor.Chain): Response = a(a_2(chain)).response

    /** Build-time name of Interceptor.Chain (held): the members the app calls. */
    class a_2(private val chain: Interceptor.Chain) {
        fun a(request: B_2): D_2 = D_2(chain.proceed(request.request))
        fun c(): B_2 = B_2(chain.request())
    }
}

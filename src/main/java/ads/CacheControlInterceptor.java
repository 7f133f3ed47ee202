/*
 * Sends the request through the chain, then passes a Cache-Control header value with a fixed
 * max-age through the returned response's N, a and c calls.
 */
package ads;

import Rd.D_2;
import Rd.w_2;

public class CacheControlInterceptor implements w_2 {
    @Override
    public D_2 a(w_2.a_2 chain) {
        D_2 originalResponse = chain.a(chain.c().i().b());
        return originalResponse.N()
                .a("Cache-Control", "public,max-age=30758400000")
                .c();
    }
}

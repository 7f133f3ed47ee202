// Build-time name of OkHttp's Request (final, so held): the members the app calls, handed on to the real class.
package Rd;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class B_2 {
    public final Request request;

    public B_2(Request request) { this.request = request; }

    public a_2 i() { return new a_2(request); }
    public HttpUrl k() { return request.url(); }

    /** Build-time name of Request.Builder. */
    public static class a_2 extends Request.Builder {
        public a_2() { super(); }
        a_2(Request request) { super(request); }

        public a_2 m(String url) { url(url); return this; }
        public B_2 b() { return new B_2(build()); }
    }
}

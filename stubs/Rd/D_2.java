// Build-time name of OkHttp's Response (final, so held): the members the app calls, handed on to the real class.
package Rd;

import java.io.Closeable;
import java.util.List;
import okhttp3.Response;

public final class D_2 implements Closeable {
    public final Response response;

    public D_2(Response response) { this.response = response; }

    public Builder N() { return new Builder(response.newBuilder()); }
    public Headers y() { return new Headers(response.headers()); }

    @Override public void close() { response.close(); }

    /** Response.Builder under the build-time member names. */
    public static final class Builder {
        private final Response.Builder builder;

        Builder(Response.Builder builder) { this.builder = builder; }

        public Builder a(String name, String value) { builder.addHeader(name, value); return this; }
        public D_2 c() { return new D_2(builder.build()); }
    }

    /** Headers under the build-time member names. */
    public static final class Headers {
        private final okhttp3.Headers headers;

        Headers(okhttp3.Headers headers) { this.headers = headers; }

        public List<String> m(String name) { return headers.values(name); }
    }
}

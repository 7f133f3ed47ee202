// Build-time name of OkHttp's OkHttpClient: an OkHttpClient with the members the app calls, handed on to the real class.
package Rd;

import java.io.IOException;
import java.util.List;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Timeout;

public class z_2 extends OkHttpClient {

    public z_2(OkHttpClient.Builder builder) { super(builder); }

    public Builder C() { return new Builder(newBuilder()); }
    public BuiltCall a(B_2 request) { return new BuiltCall(newCall(request.request)); }

    /** OkHttpClient.Builder under the build-time member names. */
    public static final class Builder {
        private final OkHttpClient.Builder builder;

        public Builder(OkHttpClient.Builder builder) { this.builder = builder; }

        public Builder a(Interceptor interceptor) { builder.addInterceptor(interceptor); return this; }
        public z_2 b() { return new z_2(builder); }
        public Builder c(c_2 cache) { builder.cache(cache == null ? null : cache.cache); return this; }
        public List<Interceptor> K() { return builder.interceptors(); }
    }

    /** Call under the build-time member names; every Call method goes to the real call. */
    public static final class BuiltCall implements Call {
        private final Call call;

        public BuiltCall(Call call) { this.call = call; }

        public D_2 b() throws IOException { return new D_2(call.execute()); }

        @Override public Request request() { return call.request(); }
        @Override public okhttp3.Response execute() throws IOException { return call.execute(); }
        @Override public void enqueue(Callback responseCallback) { call.enqueue(responseCallback); }
        @Override public void cancel() { call.cancel(); }
        @Override public boolean isExecuted() { return call.isExecuted(); }
        @Override public boolean isCanceled() { return call.isCanceled(); }
        @Override public Timeout timeout() { return call.timeout(); }
        @Override public Call clone() { return call.clone(); }
    }
}

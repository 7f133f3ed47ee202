// Build-time name of Retrofit's RxJava 3 call adapter factory: the real factory, whose calls also
// answer the app's build-time Observable type (pb.l_2) by wrapping the real Observable.
package ke;

import io.reactivex.rxjava3.core.Observable;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import pb.l_2;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public final class h_2 extends CallAdapter.Factory {
    private final RxJava3CallAdapterFactory real = RxJava3CallAdapterFactory.create();

    public static h_2 d() {
        return new h_2();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Unlike RxJava3CallAdapterFactory alone, a return type of l_2<X> is adapted as
        // Observable<X> and wrapped in l_2; any other type goes to the real factory.
        if (getRawType(returnType) != l_2.class) {
            return real.get(returnType, annotations, retrofit);
        }
        Type item = getParameterUpperBound(0, (ParameterizedType) returnType);
        Type observable = new ParameterizedType() {
            @Override public Type[] getActualTypeArguments() { return new Type[] {item}; }
            @Override public Type getRawType() { return Observable.class; }
            @Override public Type getOwnerType() { return null; }
        };
        @SuppressWarnings("unchecked")
        CallAdapter<Object, Object> delegate = (CallAdapter<Object, Object>) real.get(observable, annotations, retrofit);
        return new CallAdapter<Object, Object>() {
            @Override public Type responseType() { return delegate.responseType(); }
            @Override public Object adapt(retrofit2.Call<Object> call) {
                return l_2.wrap((Observable<?>) delegate.adapt(call));
            }
        };
    }
}

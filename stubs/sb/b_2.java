// Build-time name of RxJava 3's BiFunction: its apply under the build-time name a, handed on to the real interface.
package sb;

public interface b_2<T1, T2, R> extends io.reactivex.rxjava3.functions.BiFunction<T1, T2, R> {
    R a(T1 t1, T2 t2) throws Throwable;

    @Override
    default R apply(T1 t1, T2 t2) throws Throwable { return a(t1, t2); }
}

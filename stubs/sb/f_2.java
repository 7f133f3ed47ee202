// Build-time name of RxJava 3's Function, the real interface under that name.
package sb;

public interface f_2<T, R> extends io.reactivex.rxjava3.functions.Function<T, R> {
}

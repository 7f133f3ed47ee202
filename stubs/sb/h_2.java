// Build-time name of RxJava 3's Predicate, the real interface under that name.
package sb;

public interface h_2<T> extends io.reactivex.rxjava3.functions.Predicate<T> {
}

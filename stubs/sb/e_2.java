// Build-time name of RxJava 3's Consumer, the real interface under that name.
package sb;

public interface e_2<T> extends io.reactivex.rxjava3.functions.Consumer<T> {
}

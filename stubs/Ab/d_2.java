// Build-time name of RxJava 3's ObservableCreate (the operator behind Observable.create), handed on to the real one.
package Ab;

import io.reactivex.rxjava3.core.Observable;
import pb.l_2;
import pb.m_2;
import pb.q_2;

public final class d_2<T> extends l_2<T> {
    private final Observable<T> created;

    public d_2(l_2.OnSubscribe<T> source) {
        this.created = Observable.create(e -> source.subscribe(m_2.of(e)));
    }

    @Override
    protected void v0(q_2<? super T> observer) { created.subscribe(observer); }
}

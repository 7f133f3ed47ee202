// Build-time name of RxBinding 4's RxView: the members the app calls, handed on to the real functions.
package P8;

import android.view.View;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent;
import kotlin.Unit;
import pb.l_2;

public final class a_2 {
    private a_2() {}

    public static l_2<ViewLayoutChangeEvent> a(View view) { return l_2.wrap(RxView.layoutChangeEvents(view)); }
    public static l_2<Unit> b(View view) { return l_2.wrap(RxView.layoutChanges(view)); }
}

// Build-time name of RxBinding 4's RxTextView: the member the app calls, handed on to the real function.
package Q8;

import android.widget.TextView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import pb.l_2;

public final class a_2 {
    private a_2() {}

    public static l_2<CharSequence> a(TextView view) { return l_2.wrap(RxTextView.textChanges(view)); }
}

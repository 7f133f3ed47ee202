// Build-time name of Material's MaterialAlertDialogBuilder: the members the app calls, handed on to the real class.
package h6;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class b_2 extends MaterialAlertDialogBuilder {

    public b_2(Context context) { super(context); }

    public b_2 a(ListAdapter adapter, DialogInterface.OnClickListener listener) { setAdapter(adapter, listener); return this; }
    public b_2 q(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) { setSingleChoiceItems(items, checkedItem, listener); return this; }
    public AlertDialog t() { return show(); }
    public b_2 y(boolean cancelable) { setCancelable(cancelable); return this; }
    public b_2 B(CharSequence[] items, DialogInterface.OnClickListener listener) { setItems(items, listener); return this; }
    public b_2 C(int messageId) { setMessage(messageId); return this; }
    public b_2 H(int textId, DialogInterface.OnClickListener listener) { setNeutralButton(textId, listener); return this; }
    public b_2 I(CharSequence text, DialogInterface.OnClickListener listener) { setNeutralButton(text, listener); return this; }
    public b_2 J(DialogInterface.OnDismissListener listener) { setOnDismissListener(listener); return this; }
    public b_2 K(DialogInterface.OnDismissListener listener) { setOnDismissListener(listener); return this; }
    public b_2 Q(int titleId) { setTitle(titleId); return this; }

    // Real-named setters the app chains build-time members after: same calls, this type kept.
    @Override public b_2 setTitle(CharSequence title) { super.setTitle(title); return this; }
    @Override public b_2 setTitle(int titleId) { super.setTitle(titleId); return this; }
    @Override public b_2 setView(View view) { super.setView(view); return this; }
    @Override public b_2 setPositiveButton(int textId, DialogInterface.OnClickListener listener) { super.setPositiveButton(textId, listener); return this; }
    @Override public b_2 setNegativeButton(int textId, DialogInterface.OnClickListener listener) { super.setNegativeButton(textId, listener); return this; }
}

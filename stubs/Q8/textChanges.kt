// RxBinding 4's TextView.textChanges under the package the app imports it from, handed on to the real function.
package Q8

import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable
import com.jakewharton.rxbinding4.widget.textChanges as rxTextChanges

fun TextView.textChanges(): InitialValueObservable<CharSequence> = rxTextChanges()

/*
 * Stand-in for the old support library's AppCompatAutoCompleteTextView, which the token library
 * (com.splitwise:tokenautocomplete 3.0.2) extends. The app uses AndroidX, so this name stands for
 * AndroidX's class, as a jetifier would map it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatAutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public AppCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

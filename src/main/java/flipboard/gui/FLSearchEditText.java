/*
 * Search text field that can show a clear button in its right compound drawable slot, shown only
 * while the text is non-empty and only when the showClearButton attribute is set. Construction
 * reads the font weight and the inverted and showClearButton flags, then installs a text watcher
 * that keeps the button's visibility in step with the text. The view registers itself as its own
 * touch listener, hit-tests each touch against the button to show its pressed state or clear the
 * text, and then hands the event on to any listener set from outside.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

import util.DeviceInfo;

public class FLSearchEditText extends AppCompatEditText implements FLTextIntf, View.OnTouchListener {
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private boolean inverted;
    private boolean showClearButton;
    private OnTouchListener touchListener;
    /**
     * Gap in pixels between the text and the clear icon, also used to widen the vertical touch
     * zone of the icon in onTouch.
     */
    private final int iconPadding = DeviceInfo.dpToPx(11.0F, this.getContext());

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Loads the normal and pressed clear drawables only once, picking the input_clear pair when
     * inverted and the icon_clear pair otherwise, and gives both square bounds from the normal
     * icon's intrinsic height, because setCompoundDrawables draws nothing without bounds. The
     * chosen drawable replaces only the right slot; the other three slots are kept.
     */
    private void updateClearIcon(boolean pressed) {
        if (clearIcon == null) {
            Resources res = getResources();
            clearIcon = ResourcesCompat.getDrawable(res, inverted ? R.drawable.input_clear : R.drawable.icon_clear, null);
            int size = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, size, size);
            clearIconPressed = ResourcesCompat.getDrawable(res, inverted ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
            clearIconPressed.setBounds(0, 0, size, size);
        }

        this.setCompoundDrawablePadding(iconPadding);
        Drawable[] compounds = this.getCompoundDrawables();
        this.setCompoundDrawables(compounds[0], compounds[1], pressed ? clearIconPressed : clearIcon, compounds[3]);
    }

    private void init(Context context, AttributeSet attrs) {
        DeviceInfo.setupPaint(this.getPaint());
        if (attrs != null) {
            this.readAttributes(context, attrs);
        }

        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearVisibility();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Calls super because the overridden setOnTouchListener only stores an outside listener,
        // which onTouch then forwards each event to.
        super.setOnTouchListener(this);
        this.updateClearVisibility();
        // An id of zero means the layout set no IME action, so the keyboard's search action gets
        // the add_more_search_title label.
        if (this.getImeActionId() == 0) {
            this.setImeActionLabel(this.getResources().getString(R.string.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
        }

    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = typedArray.getString(R.styleable.FLTextView_fontweight);
        if (fontWeight == null) {
            if (attrs != null) {
                String fontStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // In the android textStyle flags "0x1" is bold and "0x3" is bold with italic; both
                // map to the bold weight, anything else to normal.
                if (fontStyle != null && (fontStyle.equals("0x1") || fontStyle.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            } else {
                fontWeight = "normal";
            }
        }

        // The layout editor preview skips the app typeface lookup.
        if (!this.isInEditMode()) {
            this.setTypeface(FlipboardManager.requireInstance().getTypefaceByName(fontWeight));
        }

        typedArray.recycle();
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
        this.inverted = typedArray.getBoolean(R.styleable.FLEditText_inverted, false);
        this.showClearButton = typedArray.getBoolean(R.styleable.FLEditText_showClearButton, false);
        typedArray.recycle();
    }

    private void hideClearIcon() {
        Drawable[] compounds = this.getCompoundDrawables();
        this.setCompoundDrawables(compounds[0], compounds[1], null, compounds[3]);
    }

    /**
     * Does nothing unless showClearButton is set; an empty text removes the icon, and any text
     * shows the unpressed one.
     */
    void updateClearVisibility() {
        if (showClearButton) {
            if (this.getText().toString().equals("")) {
                hideClearIcon();
            } else {
                updateClearIcon(false);
            }
        }

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reads whatever drawable sits in the right slot now, normal or pressed; with no icon
        // shown the hit test is skipped.
        Drawable clearIcon = this.getCompoundDrawables()[2];
        // The touch must lie right of the icon's left edge, measured inward from the right
        // padding, and inside a vertically centred band whose height is the icon height plus
        // iconPadding. For a 48px view, a 24px icon and 11px padding the band runs from
        // (48-24-11)/2 = 6 to (48+24+11)/2 = 41 with integer division.
        if (clearIcon != null && (float)event.getX() > (float)(getWidth() - this.getPaddingRight() - clearIcon.getIntrinsicWidth()) && (float)event.getY() > (float)((this.getHeight() - clearIcon.getIntrinsicHeight() - this.iconPadding) / 2) && (float)event.getY() < (float)((this.getHeight() + clearIcon.getIntrinsicHeight() + this.iconPadding) / 2)) {
            // A press shows the pressed icon; every other action inside the zone, such as a move
            // or a release, empties the text, and the text watcher then hides the icon.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.updateClearIcon(true);
            } else {
                this.setText("");
            }
        }

        // Returns the outside listener's result, or false when none is set so the field's own
        // touch handling still runs.
        return this.touchListener != null && this.touchListener.onTouch(v, event);
    }

    public void setKeyBoardCloseListener(KeyboardCloseListener listener) {
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Stored rather than passed to super, so this view stays the registered listener and
        // checks the clear button first.
        this.touchListener = l;
    }

    public interface KeyboardCloseListener {
    }
}

/*
 * Text view that applies the app's typeface, chosen from a fontweight attribute or else the
 * android textStyle, and tunes its paint, except in the layout editor preview. Setting spanned
 * text turns on link clicks, and updateLinkColors recolours the link spans for light or dark
 * backgrounds.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ads.LinkSpanUtils;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

import ui.ViewUtils;

import util.DeviceInfo;

public class FLTextView extends AppCompatTextView implements FLTextIntf {

    public FLTextView(Context context) {
        super(context);
        // The code-only constructor has no attributes, so it always uses the normal typeface.
        setTypeface(FlipboardManager.requireInstance().getNormalTypeface());
    }

    private void applyFontWeight(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = typedArray.getString(R.styleable.FLTextView_fontweight);
        // Recycled right after its single read; the fallback reads attrs directly, not the typed
        // array.
        typedArray.recycle();

        if (fontWeight == null) {
            String fontStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            // The textStyle values "0x1" (bold) and "0x3" (bold with italic) both give the bold
            // weight.
            if (fontStyle != null && (fontStyle.equals("0x1") || fontStyle.equals("0x3"))) {
                fontWeight = "bold";
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.requireInstance().getTypefaceByName(fontWeight));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType offset) {
        // Any span of any type, not only links, turns on link click handling before the text is
        // set.
        if(text instanceof Spanned && ((Spanned)text).getSpans(0,text.length(),Object.class).length > 0) {
            LinkSpanUtils.enableLinkClicks(this);
        }
        super.setText(text, offset);
    }

    public void setTextSizeWithUnit(int unit, int size) {
        super.setTextSize(unit, size);
    }

    public void updateLinkColors(boolean inverted) {
        // White links on inverted backgrounds, dark blue otherwise.
        int textColor = ViewUtils.getColor(getContext(),inverted ? R.color.white : R.color.text_link_darker_blue);

        CharSequence text = getText();
        if(text instanceof Spanned) {
            Spanned spanned = ((Spanned)text);
            // Only ColorLinkSpan instances are recoloured; text without any returns early with no
            // redraw.
            LinkSpanUtils.ColorLinkSpan[] urlSpans = spanned.getSpans(0, spanned.length(), LinkSpanUtils.ColorLinkSpan.class);
            if (urlSpans.length == 0) {
                return;
            }

            for (LinkSpanUtils.ColorLinkSpan span : urlSpans) {
                span.setColor(textColor);
            }

            // Changing a span's colour does not redraw by itself, so a redraw is posted;
            // postInvalidate may be called off the UI thread.
            postInvalidate();
        }
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DeviceInfo.setupPaint(getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DeviceInfo.setupPaint(getPaint());
        }
    }
}

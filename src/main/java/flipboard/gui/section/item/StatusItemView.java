/*
 * Renders a status feed item as a card with an optional quotation-mark image, a text block and an
 * item action bar. bind stores the item, fills the text from the item's original with its section
 * links made tappable, and binds the action bar. onMeasure reads the stored item, so bind must run
 * before the first measure pass. It sizes the action bar, picks one of three text sizes from an
 * estimate of the area the text needs, caps the line count to the height left, and keeps the
 * quotation image only when it still fits. onLayout stacks the image and text from the top and
 * pins the action bar to the bottom.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import ads.BriefingLauncher;
import ads.FeedTextUtilsKtKt;

import com.flipboard.data.models.ValidSectionLink;

import flipboard.core.R;
import flipboard.gui.AdItemViewBase;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionLinkNavigator;
import flipboard.model.FeedItem;
import flipboard.model.ItemFromServer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Logger;

import kotlin.Unit;
import util.DeviceInfo;

public class StatusItemView extends AdItemViewBase implements StatusItemViewContract {

    private FLTextView textView;
    private ImageView quotationView;
    private ItemActionBar actionBar;
    /**
     * Extra pixels reserved above the content: subtracted from the usable height in onMeasure and
     * added to the starting y in onLayout.
     */
    private int topOffset = 0;
    private FeedItem item;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    /**
     * The value is applied as raw pixels, and callers pass getDimensionPixelSize results.
     */
    private void setTextSizes(final int dpSize) {
        textView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, dpSize);
    }

    /**
     * Handles taps on linkified section links; the Unit return type lets it serve as the Kotlin
     * lambda given to linkifyFeedSectionLinks, so it returns null.
     */
    private Unit openLink(FeedItem item, Section section, ValidSectionLink link) {
        FlipboardManager flipboardManager = FlipboardManager.requireInstance();
        // In the boxer app the link opens through BriefingLauncher, using the activity found from
        // this view's context; otherwise SectionLinkNavigator opens it. Both paths pass the
        // "layout" origin and the item's flint ad.
        if (flipboardManager.isBoxerApp()) {
            BriefingLauncher.openSectionLink((Activity) DeviceInfo.findActivity(getContext()), link, true, "layout", null, null, item.getFlintAd(), section, "briefing_plus_unknown");
        } else {
            SectionLinkNavigator.create(link, item.getFlintAd(), section)
                    .open(getContext(), "layout");
        }
        return null;
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        // The offset is always accepted, but it only takes effect on the next measure and layout
        // pass.
        this.topOffset = topOffset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(final Section section, Section braveryContentSection, final FeedItem item) {
        // The item is stored before the status check, so getItem returns it even when binding is
        // skipped.
        this.item = item;
        if (!item.isStatus()) {
            Logger.main.log("StatusItemView got a FeedItem that is not a status: %s", item);
            // A non-status item leaves the text and action bar showing whatever was bound before.
            return;
        }

        setTag(item);
        // Text, URLs and section links are read from the original item, not from the wrapper
        // passed in.
        ItemFromServer original = item.findOriginal();
        String rawText = original.getText();
        // An item with empty text but at least one URL shows its first URL instead; for example,
        // URLs [a, b] show a.
        if (TextUtils.isEmpty(rawText) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            rawText = original.getUrls().get(0);
        }
        // When both the text and the URLs are empty, the view is cleared with null. Otherwise
        // section links are styled in brand red with the bold serif typeface, and taps open them
        // against braveryContentSection rather than section.
        CharSequence text = !TextUtils.isEmpty(rawText) ? FeedTextUtilsKtKt.linkifyFeedSectionLinks(rawText, original.getSectionLinks(), getResources().getColor(R.color.brand_red), FlipboardManager.requireInstance().getBoldSerifTypeface(), false, (sectionLink) -> this.openLink(item, braveryContentSection, sectionLink)) : null;
        textView.setText(text);
        actionBar.bind(braveryContentSection, item, this);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        // The cast above requires this view to be inflated with an Activity context.
        textView = (FLTextView) findViewById(R.id.status_text);
        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationView = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();
        int rightBound = right - left - rightPadding;
        int bottomBound = bottom - top - bottomPadding;

        // This start position is used only while the quotation image is visible; the else branch
        // replaces it.
        int currentY = topPadding + topOffset;

        if (quotationView.getVisibility() != GONE) {
            layoutFromTop(quotationView, currentY, leftPadding, rightBound, Gravity.START);
            currentY += getMeasuredHeightWithMargins(quotationView);
        } else {
            //adjusting for the case - quotation mark image not coming -
            // reduce top padding & keep text and view item action always centered
            currentY = (bottom - top - (getMeasuredHeightWithMargins(textView) + getMeasuredHeightWithMargins(actionBar))) / 2;
        }
        // In the else case the text is centered in the view's full height, ignoring padding and
        // topOffset. For a 600 px view with a 300 px text and a 100 px action bar, the text starts
        // at y 100. The action bar is then placed from bottomBound, whatever the text's position.
        layoutFromTop(textView, currentY, leftPadding, rightBound, Gravity.START);
        // put the action bar at the bottom
        layoutFromBottom(actionBar, bottomBound, leftPadding, rightBound, Gravity.CENTER_HORIZONTAL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super settles this view's own size first; the children are then measured by hand below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // measure comment action bar
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int usableWidth = widthSize - leftPadding - rightPadding;
        int usableHeight = heightSize - topOffset - topPadding - bottomPadding;
        // The action bar is measured first, at exactly the usable width, so the text only gets the
        // height it leaves over.
        actionBar.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST));
        // The decoration is reset to shown on every pass, because the end of this method may have
        // hidden it on an earlier, tighter pass.
        actionBar.setShowCommentBoxDecoration(true);
        // The value is clamped so that a very tall action bar never leaves a negative height for
        // the text.
        int remainingUsableHeight = Math.max(usableHeight - actionBar.getMeasuredHeight(), 0);

        // determine optimal text size, within reason
        int maxSmallAreaPixels = 0;
        int minSmallAreaPixels = 0;
        float density = getResources().getDisplayMetrics().density;
        // Width and height are converted to dp, and usableDpCapacity is their product, an area in
        // square dp.
        float textDpCapacity = usableWidth / density;
        float remainingUsableHeightPixels = remainingUsableHeight;
        float usableDpCapacity = remainingUsableHeightPixels / density * textDpCapacity;
        String text = item.findOriginal().getPlainText();
        if (text != null) {
            // Both text sizes are read in pixels and turned back into whole dp, dropping any
            // fraction.
            int largeTextSizeDp = (int) (FlipboardManager.requireInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int normalTextSize = (int) (FlipboardManager.requireInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);
            // Here we estimate the number of lines the text will span (assuming a character is about 80% as wide as the text size)
            int estimatedNumberOfLargeLines = (int) Math.ceil((float) text.length() / (int) (textDpCapacity / largeTextSizeDp / 0.8f));
            // Characters per line are estimated as width over size over 0.8, truncated. With a 360
            // dp width and a 24 dp size that gives 18, so 100 characters need ceil(100 / 18) = 6
            // lines.
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // The area needed at large size is lines times line width times size, and
            // scaledDensity over density applies the user's font scale. Continuing the example
            // with no font scaling: 6 × 360 × 24 = 51840.
            maxSmallAreaPixels = (int) (estimatedNumberOfLargeLines * textDpCapacity * largeTextSizeDp * displayMetrics.scaledDensity / density);
            // Do the same but for normal text...
            int estimatedNumberOfNormalLines = (int) Math.ceil((float) text.length() / (int) (textDpCapacity / normalTextSize / 0.8f));
            // The same area estimate is made for the normal size, which fits more characters per
            // line.
            minSmallAreaPixels = (int) (textDpCapacity * estimatedNumberOfNormalLines * normalTextSize * displayMetrics.scaledDensity / density);

        }

        // Large text needs room for its estimate and also more than 400 × 400 square dp. A 360 by
        // 400 dp area is only 144000, so such a card gets normal text even when the text is short.
        if (/*current usable area >= capacity of large text*/ usableDpCapacity >= maxSmallAreaPixels && usableDpCapacity > 400 * 400) {
            // we have loads of real estate; use large text
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (/*current usable area >= capacity of normal text*/ usableDpCapacity >= minSmallAreaPixels) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            // The small size is used when even the normal-size estimate exceeds the available
            // area.
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        // jam as much text in there as we can
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        // Line height in pixels comes from the current font's extent, adjusted by the view's line
        // spacing settings.
        float lineHeight = (fontMetrics.bottom - fontMetrics.top) * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra();
        int maxPossibleLines = (int) Math.floor(remainingUsableHeightPixels / lineHeight);

        // maxPossibleLines is the floor of remaining height over line height; for example, 800 px
        // over 40 px gives 20. The text is therefore cut at a whole line rather than partway
        // through one.
        textView.setMaxLines(maxPossibleLines);

        // measure textview
        measureView(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(remainingUsableHeight, MeasureSpec.AT_MOST));
        // The text's height, including margins, is removed from what remains; the rest is the room
        // left for the quotation image.
        int textviewHeight = getMeasuredHeightWithMargins(textView);
        remainingUsableHeight -= textviewHeight;

        // Try to fit in the quotationView on top, if there's space left after action bar and text view
        quotationView.setVisibility(View.VISIBLE);
        // The image is made visible before measuring, because an earlier pass may have left it
        // GONE. It is measured against this view's own specs.
        measureView(quotationView, widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredHeightWithMargins(quotationView) + getMeasuredHeightWithMargins(actionBar.getCommentBoxDecorationView()) > remainingUsableHeight) {
            // It does not fit; hiding...
            quotationView.setVisibility(View.GONE);
            // When the image and the comment box decoration together need more than is left, both
            // are dropped, and onLayout then centers the text instead.
            actionBar.setShowCommentBoxDecoration(false);
        }
    }
}

/*
 * Lays out a row of ad call-to-action buttons over an optional gradient background view.
 * setButtons rebuilds the buttons from ButtonInfo and keeps buttonViews and buttonColors in step,
 * index by index; dispatchDraw reads both lists to stroke a rounded outline under each button.
 * onMeasure makes every button the size of the largest one, and onLayout centers the row. A click
 * records tracking URLs and then either starts a video, using the data stored by setVideoInfo, or
 * opens the button's click-through URL.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.VideoLauncher;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.service.AdMetricsReporter;
import flipboard.service.Section;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class AdButtonGroup extends ViewGroup {
    /**
     * Set by setVideoInfo and read by the click listeners at click time; until then a click tracks
     * against a null ad and the video branch is skipped.
     */
    Ad ad;
    private final int cornerRadius;
    private final int gapWidth;
    /**
     * One Paint and one RectF are reused for every outline in dispatchDraw, so nothing is
     * allocated per frame.
     */
    private final Paint buttonPaint = new Paint();
    private final RectF buttonRect = new RectF();
    /**
     * buttonViews and buttonColors are parallel lists: the color at index i outlines the button at
     * index i. setButtons is the only place that fills both.
     */
    private final List<View> buttonViews = new ArrayList<>(2);
    private final List<Integer> buttonColors = new ArrayList<>(2);
    private final View backgroundView;
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.buttonPaint.setStyle(Paint.Style.STROKE);
        this.buttonPaint.setAntiAlias(true);
        this.buttonPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));
        this.cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
        this.gapWidth = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);
        this.backgroundView = new View(context);
        this.backgroundView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        this.backgroundView.setBackgroundResource(R.drawable.gradient_ad_buttons);
        // The background view is added first and setButtons never removes it, so it stays the
        // lowest child behind the buttons.
        addView(this.backgroundView);
    }

    /**
     * The text color is the button color with alpha forced to 255; for example 0x80FF0000 becomes
     * 0xFFFF0000. The pressed background is the same color at alpha 50.
     */
    private View createButtonView(Section section, Ad.Button button, List<String> uiClickTrackingUrls) {
        View buttonView = View.inflate(getContext(), R.layout.ad_button, null);
        FLMediaView imageView = (FLMediaView) buttonView.findViewById(R.id.image);
        TextView textView = (TextView) buttonView.findViewById(R.id.text);
        if (button.icon_url != null) {
            ImageManager.newRequestBuilder(getContext()).withImageUrl(button.icon_url).intoMediaView(imageView);
        } else {
            imageView.setVisibility(8);
        }
        int color = button.getColor();
        textView.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
        textView.setText(button.text);
        // The listener captures section, button and the tracking URLs, while ad and videoInfo are
        // read from the fields when it fires.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdMetricsReporter.trackClicks(uiClickTrackingUrls, ad);
                // Click tracking always runs first. A video-capable button with videoInfo starts
                // the video only if its URL is non-null, and never falls through to the
                // click-through.
                if (button.video_supported && videoInfo != null) {
                    if (videoInfo.url != null) {
                        VideoLauncher.startVideoInfo(AdButtonGroup.this.getContext(), videoInfo, section);
                        return;
                    }
                    return;
                }
                // Casts the context to FlipboardActivity, so this group must live inside one; any
                // other context throws ClassCastException on click.
                AdMetricsReporter.openClickThrough((FlipboardActivity) AdButtonGroup.this.getContext(), section, ad, button.click_url);
            }
        });
        StateListDrawable buttonBackground = new StateListDrawable();
        float[] radii = {(float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius, (float) this.cornerRadius};
        RoundRectShape rectShape = new RoundRectShape(radii, null, null);
        ShapeDrawable pressedShape = new ShapeDrawable(rectShape);
        pressedShape.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        pressedShape.getPaint().setStyle(Paint.Style.FILL);
        // Only the pressed state has a drawable, so an unpressed button has no background fill and
        // only the outline from dispatchDraw shows.
        buttonBackground.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        buttonView.setBackground(buttonBackground);
        return buttonView;
    }

    /**
     * Removes the old button views before clearing both lists, so no stale child stays attached.
     * clear stays true when buttonInfo or its list is null; otherwise it takes disable_gradient.
     */
    public synchronized void setButtons(Section section, Ad.ButtonInfo buttonInfo, List<String> uiClickTrackingUrls) {
        boolean clear = true;
        for (View buttonView : this.buttonViews) {
            removeView(buttonView);
        }
        this.buttonViews.clear();
        this.buttonColors.clear();
        if (!(buttonInfo == null || buttonInfo.buttons == null)) {
            AdMetricsReporter.logger.log("ad has buttons: %s", buttonInfo);
            for (Ad.Button button : buttonInfo.buttons) {
                View buttonView2 = createButtonView(section, button, uiClickTrackingUrls);
                this.buttonViews.add(buttonView2);
                this.buttonColors.add(Integer.valueOf(button.getColor()));
                addView(buttonView2);
            }
            clear = buttonInfo.disable_gradient;
        }
        // clear picks the visibility value 8, the state that onMeasure and onLayout skip; the
        // gradient is used only when buttons exist and disable_gradient is false.
        this.backgroundView.setVisibility(clear ? 8 : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outlines are drawn before super.dispatchDraw, so they sit under the child views. Alpha
        // is 255 while a button is pressed and 128 otherwise.
        int size = this.buttonViews.size();
        for (int i = 0; i < size; i++) {
            View buttonView = this.buttonViews.get(i);
            this.buttonPaint.setColor(this.buttonColors.get(i).intValue());
            this.buttonPaint.setAlpha(buttonView.isPressed() ? 255 : 128);
            this.buttonRect.set((float) buttonView.getLeft(), (float) buttonView.getTop(), (float) buttonView.getRight(), (float) buttonView.getBottom());
            canvas.drawRoundRect(this.buttonRect, (float) this.cornerRadius, (float) this.cornerRadius, this.buttonPaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean z, int l, int t, int r, int b) {
        if (this.backgroundView.getVisibility() != 8) {
            this.backgroundView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        int count = this.buttonViews.size();
        if (count > 0) {
            // Buttons and the gaps between them are centered as one row.
            int contentWidth = (count - 1) * this.gapWidth;
            int totalWidth = getMeasuredWidth();
            int totalHeight = getMeasuredHeight();
            for (View buttonView : this.buttonViews) {
                contentWidth += buttonView.getMeasuredWidth();
            }
            // For example, width 400 with no padding, two 150 px buttons and a 20 px gap gives
            // content 320 and a first left edge of 40.
            int left = getPaddingLeft() + (((totalWidth - (getPaddingLeft() + getPaddingRight())) - contentWidth) / 2);
            int top = getPaddingTop();
            for (View buttonView2 : this.buttonViews) {
                int buttonHeight = buttonView2.getMeasuredHeight();
                // Each button is centered on its own in the height between the top and bottom
                // padding.
                int buttonTop = top + (((totalHeight - top) - (getPaddingBottom() + buttonHeight)) / 2);
                buttonView2.layout(left, buttonTop, left + buttonView2.getMeasuredWidth(), buttonTop + buttonHeight);
                left += buttonView2.getMeasuredWidth() + this.gapWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always takes both spec sizes as its own size, whatever the buttons need.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (this.backgroundView.getVisibility() != 8) {
            this.backgroundView.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
        }
        int count = this.buttonViews.size();
        if (count > 0) {
            int maxWidth = 0;
            int maxHeight = 0;
            // Each button may use at most an equal share of the inner width after the gaps. For
            // example, width 400, gap 20 and two buttons gives 190.
            int childWidthSize = (((width - ((count - 1) * this.gapWidth)) - getPaddingLeft()) - getPaddingRight()) / count;
            for (View buttonView : this.buttonViews) {
                buttonView.measure(View.MeasureSpec.makeMeasureSpec(childWidthSize, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
                maxWidth = Math.max(maxWidth, buttonView.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, buttonView.getMeasuredHeight());
            }
            // All buttons get the size of the largest one.
            int maxWidthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, 1073741824);
            int maxHeightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, 1073741824);
            for (View buttonView2 : this.buttonViews) {
                buttonView2.measure(maxWidthSpec, maxHeightSpec);
            }
        }
    }

    /**
     * Reads video_info right away, so ad must not be null; the stored ad is also the one that
     * click tracking reports.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}

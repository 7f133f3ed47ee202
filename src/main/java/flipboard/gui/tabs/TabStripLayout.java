/*
 * Row of tab views that paints the tab bar's decorations itself. These are an optional bottom
 * border, the indicator under the selected tab, a dot on image tabs with a positive notification
 * count, and the selected-color span on text tabs. SlidingTabLayout fills the tab lists and count
 * map when it builds tabs, clears them on reset, and calls setScrollPosition as the pager moves;
 * selectedPosition and selectionOffset keep that state for onDraw. onMeasure widens tabs narrower
 * than an even share so the row fills the width.
 */
package flipboard.gui.tabs;

import ui.ViewUtils;

import ui.ColorFilters;
import util.DeviceInfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.core.R;
import flipboard.gui.TabTextView;

import java.util.ArrayList;
import java.util.List;

class TabStripLayout extends LinearLayout {
    private final Paint circlePaint;
    private final Paint indicatorPaint;
    private final Paint bottomBorderPaint;
    private final int bottomBorderHeight;
    private final int indicatorHeight;
    private final TabColors tabColors;
    private final int circleRadius;
    /**
     * Notification counts are keyed by tab position; a missing key reads as 0, which draws no dot.
     */
    public final SparseIntArray notificationCounts;
    public final List<ImageView> imageTabs;
    /**
     * Scratch list reused by onMeasure.
     */
    private final List<View> smallTabs;
    public ArrayList<TabTextView> textTabs;
    private ColorFilter selectedFilter;
    private ColorFilter unselectedFilter;
    /**
     * Index of the image tab currently tinted as selected, or -1 when no tab is tinted.
     */
    int highlightedPosition = -1;
    private int unselectedTextColor;
    private int selectedTextColor;
    private boolean bottomBorderHidden;
    private int selectedPosition;
    private float selectionOffset;
    private static int withAlpha(int baseColor, byte alpha) {
        return Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    TabStripLayout(Context context) {
        this(context, null);
    }

    TabStripLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.imageTabs = new ArrayList<>(5);
        this.textTabs = new ArrayList<>();
        this.notificationCounts = new SparseIntArray(5);
        this.smallTabs = new ArrayList<>(5);
        // LinearLayout skips onDraw by default; this turns drawing back on so the decorations
        // appear.
        this.setWillNotDraw(false);
        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        // The default border is the theme's foreground color at alpha 11 out of 255, which draws a
        // faint line.
        int defaultBorderColor = withAlpha(ViewUtils.getThemeColor(context, android.R.attr.colorForeground), (byte) 11);
        int[] indicatorColors = new int[]{ViewUtils.getColor(context, R.color.brand_red)};
        selectedTextColor = ViewUtils.getColor(context, R.color.brand_red);
        unselectedTextColor = ViewUtils.getColor(context, R.color.nav_gray);
        unselectedFilter = ColorFilters.fromColorResource(context, R.color.nav_gray);
        selectedFilter = ColorFilters.fromColor(selectedTextColor);
        tabColors = new TabColors();
        tabColors.setColors(indicatorColors);
        // The bottom border is 2 dp tall, and the dot radius below is 3 dp.
        bottomBorderHeight = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBorderColor);
        indicatorHeight = res.getDimensionPixelSize(R.dimen.tab_strip_selected_indicator_height);
        indicatorPaint = new Paint();
        circleRadius = (int) (3.0f * density);
        circlePaint = new Paint(1);
        circlePaint.setColor(selectedTextColor);
    }

    @Override
    public int getLayoutDirection() {
        // Layout direction is fixed to left-to-right so tab order and the left/right indicator
        // math stay the same in right-to-left locales.
        return LAYOUT_DIRECTION_LTR;
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        // The position is rounded to the nearest tab: 1 + 0.6 + 0.5 = 2.1 truncates to 2, so the
        // highlight moves once the scroll passes halfway.
        int newHighlight = (int) (((float) position) + (float) positionOffset + 0.5f);
        // Only image tabs are tinted here; text tabs get their colors in onDraw.
        if (!imageTabs.isEmpty() && newHighlight != highlightedPosition) {
            if (highlightedPosition != -1) {
                ((ImageView) imageTabs.get(highlightedPosition)).setColorFilter(unselectedFilter);
            }
            ((ImageView) imageTabs.get(newHighlight)).setColorFilter(selectedFilter);
            // The highlighted index is recorded so the next change can untint this tab.
            highlightedPosition = newHighlight;
        }
        // The strip is redrawn on every call so the indicator follows each scroll step.
        invalidate();
    }

    /**
     * Set whether the bottom border will be drawn.
     */
    public void setBottomBorderHidden(boolean isHidden) {
        bottomBorderHidden = isHidden;
    }

    /**
     * Set the color of selected tab icon.
     */
    public void setSelectedColor(int color) {
        selectedTextColor = color;
        // The text color and icon filter are kept in step; the change shows at the next
        // setScrollPosition or draw.
        selectedFilter = ColorFilters.fromColor(color);
    }

    /**
     * Set the tab indicator colors.
     */
    void setIndicatorColors(final int... colors) {
        tabColors.setColors(colors);
        invalidate();
    }

    /**
     * Set the color for the unselected tabs.
     */
    public void setUnselectedColor(int color) {
        unselectedTextColor = color;
        unselectedFilter = ColorFilters.fromColor(color);
    }

    /**
     * Set the notification count at given position.
     */
    void setNotificationCount(int position, int count) {
        // The strip redraws only when the count actually changes.
        if (notificationCounts.get(position) != count) {
            notificationCounts.put(position, count);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        int indicatorLeft = -1;
        int indicatorRight = -1;

        if (!bottomBorderHidden) {
            // Draw the bottom border
            canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
        }

        if (childCount > 0) {
            // getChildAt must return a tab here, so selectedPosition has to be a valid child index
            // whenever children exist.
            View selectedTitle = getChildAt(selectedPosition);
            indicatorLeft = (selectedTitle.getLeft());
            indicatorRight = (selectedTitle.getRight());

            // The indicator color cycles through the colors list by position.
            int color = tabColors.getColor(selectedPosition);

            // While scrolling toward the next tab, the color and edges blend linearly by
            // selectionOffset. With an offset of 0.25, the current tab at left 0 and the next at
            // left 200, the left edge lands at 50.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColors.getColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = DeviceInfo.blendColors(color, nextColor, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                indicatorLeft = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * indicatorLeft);
                indicatorRight = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * indicatorRight);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(indicatorLeft, height - indicatorHeight,
                    indicatorRight, height, indicatorPaint);

            // Positions 0 to size minus 1 are read as keys, so the loop assumes keys are
            // contiguous from 0. Counts at positions without an image tab are skipped.
            for (int i = 0; i < notificationCounts.size(); i++) {
                if (i >= imageTabs.size() || notificationCounts.get(i) <= 0) {
                    continue;
                }
                ImageView view = imageTabs.get(i);
                // The dot is centered 30% in from the icon tab's right edge and 30% down from its
                // top.
                final float x = view.getRight() - view.getWidth() * 0.3f;
                final float y = view.getTop() + view.getHeight() * 0.3f;
                canvas.drawCircle(x, y, circleRadius, circlePaint);
            }


            for (TabTextView view : textTabs) {
                // The indicator span is converted into each text tab's own x coordinates, so the
                // tab can color the part that lies under it.
                final int startX = indicatorLeft - view.getLeft();
                final int endX = indicatorRight - view.getLeft();
                view.updateSelectionColors(unselectedTextColor, selectedTextColor, startX, endX);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super gives each tab its natural width first; the loop below only widens some of them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int tabBarWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthRemaining = tabBarWidth;
        int tabCount = getChildCount();
        if (tabCount > 0) {
            int averageWidth = tabBarWidth / tabCount;
            int sumWidth = 0;
            for (int i = 0; i < tabCount; i++) {
                View view = getChildAt(i);
                int minChildWidth = view.getMeasuredWidth();
                // A tab narrower than an even share is marked to grow. A wider tab keeps its
                // width, which is taken off the space left to share.
                if (minChildWidth < averageWidth) {
                    smallTabs.add(view);
                } else {
                    widthRemaining -= minChildWidth;
                }
                sumWidth += minChildWidth;
            }
            if (sumWidth < tabBarWidth && !smallTabs.isEmpty()) {
                // For a 1000 px bar with tabs of 200, 400 and 150 px, the even share is 333. The
                // 400 px tab leaves 600, so the other two get 300 each, and heights stay as
                // measured.
                int extraSpace = widthRemaining / smallTabs.size();
                for (View view : smallTabs) {
                    view.measure(MeasureSpec.makeMeasureSpec(extraSpace, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            // The list is cleared on every pass so tabs are not carried into the next measure.
            smallTabs.clear();
        }
    }

    /**
     * Holds the indicator colors, with positions wrapping around; with two colors, position 3 gets
     * the second.
     */
    static class TabColors {
        private int[] colors;

        public final int getColor(int position) {
            return colors[(position % colors.length)];
        }

        /**
         * @param colors tab indicator colors to set
         */
        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}

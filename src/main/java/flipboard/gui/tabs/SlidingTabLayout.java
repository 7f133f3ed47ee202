/*
 * Horizontally scrolling tab bar driven by a ViewPager. setViewPager clears the inner
 * TabStripLayout and builds one image or text tab per adapter page. Clicking a tab makes its page
 * current. Page-change callbacks pass the scroll position to the strip, which draws the indicator,
 * and scroll this view so the active tab stays visible. textStyle, the three colors and
 * hideBottomBorder are read only once, in the constructor. tabTextSize is read whenever a text tab
 * is built, so it must be set before setViewPager.
 */
package flipboard.gui.tabs;

import pager.TabAdapter;

import ui.ColorFilters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import ui.ViewUtils;
import flipboard.core.R;
import flipboard.gui.TabTextView;
import flipboard.service.FlipboardManager;

import java.util.List;

public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * This is 24 dp in pixels, kept to the left of the active tab when scrolling so the tab does
     * not sit flush against the edge.
     */
    private final int indicatorOffset;
    public boolean hideBottomBorder;
    public String textStyle = "normal";
    /**
     * -1 selects the 12 sp default; any other value is used as a pixel size.
     */
    public int tabTextSize = -1;
    public int selectedColor = ViewUtils.getColor(getContext(), R.color.brand_red);
    public int unselectedColor = ViewUtils.getColor(getContext(), R.color.nav_gray);
    public int indicatorColor = ViewUtils.getColor(getContext(), R.color.brand_red);
    TabAdapter pagerAdapter;
    final TabStripLayout tabStrip;
    ViewPager viewPager;
    private Typeface typeface;
    /**
     * 0 builds image tabs and 1 builds text tabs; setViewPager sets this.
     */
    private int tabViewType;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This value is replaced below by the typeface looked up from textStyle.
        typeface = Typeface.DEFAULT_BOLD;
        tabViewType = 1;

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // On a density 2 screen, for example, this is 48 px.
        indicatorOffset = (int) (24 * getResources().getDisplayMetrics().density);
        //this view will match parent view width on screen for as many tab layouts as possible
        tabStrip = new TabStripLayout(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);

        // The strip is this scroll view's only child, and with fillViewport set it stretches to at
        // least this view's width.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // textStyle still holds its initial "normal" here, since field initializers run before
        // this constructor body.
        typeface = FlipboardManager.requireInstance().getTypefaceByName(textStyle);
        tabStrip.setSelectedColor(selectedColor);
        tabStrip.setUnselectedColor(unselectedColor);
        tabStrip.setBottomBorderHidden(hideBottomBorder);
        setSelectedIndicatorColors(indicatorColor);
    }

    private ImageView createImageTab(Context context) {
        ImageView tab = new ImageView(context);
        tab.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        tab.setBackgroundResource(R.drawable.rich_item_grey_selector);
        return tab;
    }

    /**
     * Text tabs are single-line, all caps and centered; each is as wide as its text plus side
     * padding and as tall as the strip.
     */
    private TabTextView createTextTab(Context context) {
        TabTextView tab = new TabTextView(context);
        tab.setGravity(Gravity.CENTER);
        if (tabTextSize == -1) {
            tab.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            tab.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        }
        tab.setTypeface(typeface);
        tab.setTextColor(ViewUtils.getColor(getContext(), R.color.text_black));
        tab.setBackgroundResource(R.drawable.rich_item_grey_selector);
        tab.setLines(1);
        tab.setAllCaps(true);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        tab.setPadding(padding, 0, padding, 0);
        return tab;
    }

    private void populateTabStrip() {
        // One listener instance is shared by all tabs; it finds the clicked tab by its index among
        // the strip's children.
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            View tabView = null;
            // tab view type 0 shows image tabs, 1 shows text tabs
            if (tabViewType == 0) {
                // Image tabs start tinted with the unselected gray, and TabStripLayout swaps the
                // filter once a tab is highlighted.
                ImageView tab = createImageTab(getContext());
                tabView = tab;
                tab.setImageResource(pagerAdapter.getIcon(i));
                tab.setColorFilter(ColorFilters.fromColorResource(getContext(), R.color.nav_gray));
                ((List<ImageView>) tabStrip.imageTabs).add(tab);
            } else if (tabViewType == 1) {
                TabTextView tab = createTextTab(getContext());
                tabView = tab;
                tab.setText(pagerAdapter.getTitle(i));
                tabStrip.textTabs.add(tab);
            }
            // Every tab, image or text, is labelled with its page title for accessibility.
            tabView.setOnClickListener(tabClickListener);
            tabView.setContentDescription(pagerAdapter.getTitle(i));
            tabStrip.addView(tabView);
            // Count keys run from 0 to count minus 1, which TabStripLayout's dot drawing relies
            // on.
            tabStrip.notificationCounts.put(i, pagerAdapter.getNotificationCount(i));
        }
    }

    void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range indices, including any while the strip is empty, are ignored.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        final View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest scrolls to 0. Any other position leaves indicatorOffset pixels
            // before the tab: a tab at left 300 with offset 0 and a 48 px inset scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= indicatorOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Set the view pager and adapter whose pages are shown as tabs.
     */
    public void setViewPager(int tabViewType, ViewPager viewPager, TabAdapter pagerAdapter) {
        // All strip state is reset. highlightedPosition is set to -1 so the next scroll update
        // tints an image tab instead of untinting one that no longer exists.
        tabStrip.removeAllViews();
        tabStrip.imageTabs.clear();
        tabStrip.textTabs.clear();
        tabStrip.notificationCounts.clear();
        tabStrip.highlightedPosition = -1;
        this.tabViewType = tabViewType;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;

        if (viewPager != null) {
            // This replaces whatever single listener the pager held. A null pager leaves the strip
            // empty.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the pager's current tab into view once this bar is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * The given listener is ignored.
     */
    public void setOnPageChangeListener(NoOpPageChangeListener listener) {
    }

    /**
     * Set the color used for the tab indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The colors are forwarded to the strip, which cycles through them by tab position.
        tabStrip.setIndicatorColors(colors);
    }

    static public class NoOpPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    }

    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The clicked tab's index is found by identity; clicking the current page's tab
            // changes nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }

    class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the last scroll state reported by the pager, which onPageSelected reads.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // The strip moves the indicator between position and position + 1 by positionOffset.
            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Scrolling follows the drag in proportion to the current tab's width; an offset of
            // 0.5 on a 200 px tab adds 100 px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Only in the idle state does a selection move the indicator here; during a drag or
            // settle, onPageScrolled already does it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            // The selected page's count is refreshed from the adapter on each selection, and the
            // strip redraws only if it changed.
            tabStrip.setNotificationCount(position, pagerAdapter.getNotificationCount(position));
        }
    }
}

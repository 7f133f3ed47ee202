// Stand-in for the bottom-sheet library's BottomSheetLayout (the library is not served): a
// FrameLayout that shows one sheet view along its bottom edge, peeking at a set height first and
// expanding to the sheet's full height, dims the content behind it when asked, and tells its
// listeners when the sheet's state changes and when it is dismissed.
// Only the members the app calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import U4.a_2;
import U4.b_2;

public class BottomSheetLayout extends FrameLayout {

    private View sheetView;
    private a_2 viewTransformer;
    private final List<b_2> dismissedListeners = new ArrayList<>();
    /** How much of the sheet shows when peeking; 0 or less: all of it. */
    private float peekSheetTranslation = 0f;
    private boolean expanded = false;
    private boolean shouldDimContentView = false;
    /** Laid over the content while a sheet shows and dimming is on; a tap on it closes the sheet. */
    private View dimView;
    private k_2 state = k_2.HIDDEN;
    private final List<j_2> stateListeners = new ArrayList<>();

    /** Where the sheet is (the library's State, under its build-time name k_2). */
    public enum k_2 { HIDDEN, PREPARING, PEEKED, EXPANDED }

    /** Told each time the sheet's state changes (the library's OnSheetStateChangeListener, build-time name j_2). */
    public interface j_2 {
        void a(k_2 state);
    }

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        requestLayout();
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation;
    }

    /** Whether the content behind a shown sheet is dimmed (darker as the sheet rises); a tap on it closes the sheet. */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        requestLayout();
    }

    public k_2 getState() {
        return state;
    }

    /** addOnSheetStateChangeListener under its build-time name. */
    public void n(j_2 listener) {
        stateListeners.add(listener);
    }

    /** removeOnSheetStateChangeListener under its build-time name. */
    public void E(j_2 listener) {
        stateListeners.remove(listener);
    }

    private void setState(k_2 newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        for (j_2 listener : new ArrayList<>(stateListeners)) {
            listener.a(newState);
        }
    }

    public View getSheetView() {
        return sheetView;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** Shows [sheetView] as the sheet (replacing any shown one, which is dismissed), peeking. */
    public void showWithSheetView(View sheetView, a_2 viewTransformer) {
        showWithSheetView(sheetView, viewTransformer, null);
    }

    /** As showWithSheetView(view, transformer), [onDismissed] being told once when it closes. */
    public void showWithSheetView(View sheetView, a_2 viewTransformer, final b_2 onDismissed) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        this.expanded = false;
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        if (shouldDimContentView) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(0xFF000000);
            dimView.setAlpha(0f);
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            addView(dimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(sheetView, params);
        setState(k_2.PEEKED);
        if (onDismissed != null) {
            addOnSheetDismissedListener(new b_2() {
                @Override
                public void a(BottomSheetLayout layout) {
                    onDismissed.a(layout);
                    D(this);
                }
            });
        }
    }

    /** Shows the whole sheet. */
    public void expandSheet() {
        expanded = true;
        requestLayout();
        if (sheetView != null) {
            setState(k_2.EXPANDED);
        }
    }

    /** Closes the shown sheet, if any, and tells the dismissed listeners. */
    public void dismissSheet() {
        View shown = sheetView;
        if (shown == null) {
            return;
        }
        sheetView = null;
        viewTransformer = null;
        removeView(shown);
        if (dimView != null) {
            removeView(dimView);
            dimView = null;
        }
        setState(k_2.HIDDEN);
        for (b_2 listener : new ArrayList<>(dismissedListeners)) {
            listener.a(this);
        }
    }

    public void addOnSheetDismissedListener(b_2 listener) {
        dismissedListeners.add(listener);
    }

    /** removeOnSheetDismissedListener under its build-time name. */
    public void D(b_2 listener) {
        dismissedListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View shown = sheetView;
        if (shown == null) {
            return;
        }
        float full = shown.getHeight();
        float peek = peekSheetTranslation > 0f ? Math.min(peekSheetTranslation, full) : full;
        float translation = expanded ? full : peek;
        shown.setTranslationY(full - translation);
        if (dimView != null && full > 0f) {
            dimView.setAlpha(0.5f * translation / full);
        }
        if (viewTransformer != null) {
            View content = getChildCount() > 1 && getChildAt(0) != shown && getChildAt(0) != dimView ? getChildAt(0) : null;
            viewTransformer.b(translation, full, peek, this, content);
        }
    }
}

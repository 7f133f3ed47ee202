package bottomsheet;

import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import U4.a_2;

/**
 * Told of every move of a bottom sheet (the sheet library's view transformer): the sheet now shows
 * {@code translation} pixels of its {@code maxTranslation}; {@code peekedTranslation} is how much it
 * shows when peeking.
 */
public abstract class SheetSlideListener extends a_2 {

    public abstract void onSheetSlide(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    @Override
    public final void b(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        onSheetSlide(translation, maxTranslation, peekedTranslation, parent, view);
    }
}

// Build-time name of the bottom-sheet library's view transformer (stand-in, see
// com.flipboard.bottomsheet.BottomSheetLayout): told of every move of the sheet.
package U4;

import android.view.View;
import com.flipboard.bottomsheet.BottomSheetLayout;

public abstract class a_2 {
    /**
     * The sheet moved: it now shows [translation] pixels of its [maxTranslation] (its full
     * height); [peekedTranslation] is how much it shows when peeking. [view] is the layout's
     * content view (behind the sheet), null when it has none.
     */
    public abstract void b(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}

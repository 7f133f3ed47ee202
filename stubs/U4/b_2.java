// Build-time name of the bottom-sheet library's OnSheetDismissedListener (stand-in, see
// com.flipboard.bottomsheet.BottomSheetLayout).
package U4;

import com.flipboard.bottomsheet.BottomSheetLayout;

public interface b_2 {
    /** The sheet shown in [bottomSheetLayout] was dismissed. */
    void a(BottomSheetLayout bottomSheetLayout);
}

/*
 * Checks that choosing a colour mode with ThemeManager both records it, as getThemeMode reads it
 * back, and hands the matching night mode to AppCompatDelegate, starting from the
 * follow-the-system default and switching to DARK.
 */
package ads

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {

    @Test
    fun chosenColourModeIsStoredAndApplied() {
        // The app starts in the mode that follows the system (API 29 and above).
        assertEquals(ThemeManager.ThemeMode.SYSTEM, ThemeManager.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        ThemeManager.setThemeMode(ThemeManager.ThemeMode.DARK)

        assertEquals(ThemeManager.ThemeMode.DARK, ThemeManager.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}

/*
 * Shows a one-time reader view tooltip. showEduIfNeeded checks the edu setting and the
 * "reader_view_visited" flag, then posts showEduPopup to the anchor, which sets that flag so later
 * calls return early. isReaderViewEnabled reads config on its own.
 */
package ads

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import flipboard.core.R
import flipboard.gui.TooltipPopup
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import java.util.Locale

object ReaderEduPopup {
    private fun isEduPending(): Boolean {
        return AppSettings.getSettings().readerEduEnabled && !AppPreferences.getPreferences()
            .getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderViewEnabled(): Boolean {
        // The locale string must match exactly, so a blacklist entry "en_US" blocks that locale
        // but not "en" or "en_GB".
        return AppSettings.getConfig().readerEnabled && !AppSettings.getConfig().readerLocaleBlacklist.contains(
            Locale.getDefault().toString()
        )
    }

    private fun showEduPopup(context: Context, anchorView: View) {
        val tooltip = TooltipPopup(
            context,
            anchorView,
            TooltipPopup.Orientation.VERTICAL,
            textRes = R.string.reader_view_edu_text,
            dismissOnTouch = true,
            onDismiss = ::dismissPopup
        )
        tooltip.setOutsideTouchable(true)
        tooltip.setDismissOnOutsideTouch(true)
        tooltip.show()

        // The flag is written when the tooltip is shown, not when it is dismissed, so the tooltip
        // appears only once even if the user ignores it.
        val editor = AppPreferences.getPreferences().edit()
        editor.putBoolean("reader_view_visited", true)
        editor.apply()
    }

    private fun dismissPopup(popupWindow: PopupWindow) {
        popupWindow.dismiss()
    }

    fun showEduIfNeeded(context: Context, anchorView: View) {
        if (!isEduPending()) return

        anchorView.post {
            showEduPopup(context, anchorView)
        }
    }
}

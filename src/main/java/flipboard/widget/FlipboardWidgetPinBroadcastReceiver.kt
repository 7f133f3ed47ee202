package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Told by the launcher once the widget asked for in the widget settings is placed on the home
 * screen: fills it and starts its refreshes.
 */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        FlipboardWidgetManager.updateWidgets(context)
        FlipboardWidgetManager.scheduleUpdates(context)
    }
}

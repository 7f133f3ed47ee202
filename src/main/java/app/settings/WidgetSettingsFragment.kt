/*
 * Builds the widget settings screen in code: an optional entry that asks the launcher to pin the
 * medium home-screen widget, then a single-choice list of widget refresh intervals. Pinning is
 * offered only on API 26 and later, and only when the AppWidgetManager reports pin support. A
 * click on it logs a usage event and calls requestPinAppWidget with a broadcast callback. The
 * interval list reads and writes through the widget manager, which is seeded with NEVER on first
 * use so that one radio starts checked.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetManager.Companion.UpdateInterval
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import util.PendingIntentFlags

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    private fun addPinWidgetPreference(
        context: Context,
        screen: PreferenceScreen,
    ) {
        // requestPinAppWidget and isRequestPinAppWidgetSupported exist only from API 26 (O), so
        // older devices get neither the category nor the entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val category = FLPreferenceCategory(context).apply {
            isUnderlined = true
            setIconSpaceReserved(false)
        }
        // The category is attached before the checks below, so on devices without pin support it
        // stays on the screen without the entry.
        screen.addPreference(category)

        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java) ?: return
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            return
        }

        val preference = Preference(context).apply {
            setTitle(R.string.add_widget_to_home)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onPinWidgetClicked(context, appWidgetManager, it)
            }
            setIconSpaceReserved(false)
        }

        category.addPreference(preference)
    }

    /**
     * Only reached from the click listener set up after the API-level check in
     * addPinWidgetPreference, which is what makes the O requirement hold.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun onPinWidgetClicked(context: Context, appWidgetManager: AppWidgetManager, preference: Preference): Boolean {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
        }.submit()

        // The launcher sends this broadcast to the pin receiver once the widget is actually
        // placed. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the
        // same request code 0.
        val pinIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
            PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )

        val widgetToPin = ComponentName(context, FlipboardWidgetMedium::class.java)
        // No extras bundle is passed with the request. Returning true reports the click as
        // handled.
        appWidgetManager.requestPinAppWidget(widgetToPin, null, pinIntent)
        return true
    }

    private fun addWidgetUpdateFrequencyPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.widget_update_frequency)
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        // Store NEVER when no update interval has been saved yet
        val sharedPrefs = FlipboardWidgetManager.getPreferences()
        // Seeding NEVER means the getUpdateInterval comparison below matches one entry on a fresh
        // install.
        if (!sharedPrefs.contains("pref_key_widget_update_interval_millis")) {
            FlipboardWidgetManager.setUpdateInterval(UpdateInterval.NEVER)
        }

        var lastChecked: Preference? = null
        for (updateInterval in UpdateInterval.entries) {
            val pref = RadioButtonPreference(context).apply {
                setTitle(updateInterval.displayNameResId)
                // Each radio compares itself against the stored interval, which is read again for
                // every entry.
                isChecked = FlipboardWidgetManager.getUpdateInterval() == updateInterval
                if (isChecked) {
                    lastChecked = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    if (lastChecked != this) {
                        (lastChecked as? CheckBoxPreference)?.isChecked = false
                        lastChecked = this
                    }
                    // The interval is saved on every click, including a click on the entry that is
                    // already checked.
                    FlipboardWidgetManager.setUpdateInterval(updateInterval)
                    true
                }
                setIconSpaceReserved(false)
            }
            category.addPreference(pref)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = getPreferenceManager().createPreferenceScreen(context)

        addPinWidgetPreference(context, screen)
        // The pin category is added first, so it appears above the update-frequency list.
        addWidgetUpdateFrequencyPreferences(context, screen)

        preferenceScreen = screen
    }
}

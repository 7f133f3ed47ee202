package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import app.customtabs.CustomTabsActions

/**
 * Told when the user taps one of the app's actions in a custom tab: a button of its bottom
 * toolbar (the tapped view's id) or an entry of its menu ("extra_menu_item_action");
 * [CustomTabsActions] runs it on the item the tab shows.
 */
class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CustomTabsActions.handleClick(
            context,
            intent.getIntExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, -1),
            intent.getStringExtra("extra_menu_item_action"),
        )
    }
}

/*
 * Builds the list in code, one padded text row per entry of the current user's accounts map, in a
 * vertical layout inside a scroll view. The accounts are read once, when the view is created, so a
 * change shows only after the view is made again.
 */
package flipboard.activities

import ads.ActivityNavigator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * "Connected accounts": the services the user has an account on (the app's own and those they
 * connected), each with the name they have there. A tap on a service opens its list of sections.
 */
class ConnectedAccountsFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val context = inflater.context
        // 16 dp in pixels, truncated: at density 2.625 this gives 42.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val accounts = FlipboardManager.instance.currentUser.accounts.values.toList()
        // With no accounts, one placeholder row is shown and the loop below adds nothing.
        if (accounts.isEmpty()) {
            list.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                setText(R.string.connected_accounts_none)
            })
        }
        for (account in accounts) {
            list.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                textSize = 16f
                // The name falls back from name to screen name to service id, taking the first
                // that is not null.
                val who = account.name ?: account.screenName ?: account.serviceId
                text = context.getString(R.string.connected_account_row_format, account.service, who)
                setOnClickListener {
                    // The account's service key picks both the configured service to list and the
                    // label passed last.
                    ActivityNavigator.openServiceList(context, FlipboardManager.instance.getConfigService(account.service), null, account.service)
                }
            })
        }
        return ScrollView(context).apply { addView(list) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConnectedAccountsFragment = ConnectedAccountsFragment()
    }
}

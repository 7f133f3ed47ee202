package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import flipboard.service.FlipboardManager

/**
 * The internal tools' "Request Logs" page: the app's most recent network requests (method, URL,
 * status and time taken), newest first, as the request log kept them.
 */
class RequestLogFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val entries = FlipboardManager.instance.requestLog.entries().asReversed()
        val text = TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            setTextIsSelectable(true)
            text = if (entries.isEmpty()) "No requests yet" else entries.joinToString("\n\n")
        }
        return ScrollView(context).apply { addView(text) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): RequestLogFragment = RequestLogFragment()
    }
}

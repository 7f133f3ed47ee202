package reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import flipboard.io.RequestLog

/**
 * The body of a bug report: the app's recent network requests from the injected [requestLog],
 * one line each, oldest first.
 */
class ReportFragment : Fragment() {

    lateinit var requestLog: RequestLog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context).apply {
            text = requestLog.entries().joinToString("\n")
            setTextIsSelectable(true)
        }
        return ScrollView(inflater.context).apply { addView(text) }
    }
}

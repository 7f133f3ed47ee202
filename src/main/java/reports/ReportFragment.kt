package reports

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.di.FragmentComponent
import app.di.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.io.RequestLog

/**
 * The body of a bug report: the app's recent network requests from the injected [requestLog],
 * one line each, oldest first. Its members come from the app's dependency graph when it attaches.
 */
class ReportFragment : Fragment(), GeneratedComponentManager<Any> {

    lateinit var requestLog: RequestLog

    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (generatedComponent() as FragmentComponent).injectReportFragment(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context).apply {
            text = requestLog.entries().joinToString("\n")
            setTextIsSelectable(true)
        }
        return ScrollView(inflater.context).apply { addView(text) }
    }
}

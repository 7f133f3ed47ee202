// Stand-in for the help desk service's own screens (FAQs, a FAQ section, the support chat), which
// the help SDK's stand-in (HelpshiftSdk) opens in their place: the service can't be reached, so it
// shows what the app asked for and what it handed on (the user, the tags, the custom issue fields).
package support

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class HelpScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(TextView(context).apply {
                    text = "Help (stand-in: the help service can't be reached here)"
                    textSize = 20f
                })
                intent.getStringArrayListExtra(EXTRA_LINES).orEmpty().forEach { line ->
                    addView(TextView(context).apply { text = line })
                }
            })
        })
    }

    companion object {
        /** The lines to show: what was asked for, the user, then what the app handed on. */
        const val EXTRA_LINES = "lines"
    }
}

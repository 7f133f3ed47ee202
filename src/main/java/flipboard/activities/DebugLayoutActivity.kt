/*
 * Lists layout templates for debugging. A TemplateListAdapter, which also serves as the item-click
 * listener, backs a ListView on phones or a two-column GridView on tablets, inside a separately
 * inflated settings_screen layout that becomes the content view.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import flipboard.core.R
import flipboard.service.AppManager

class DebugLayoutActivity : FlipboardActivity() {

    override fun getPageName(): String {
        return "debug_layout"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.settings_screen)

        // This inflated copy replaces the settings_screen set just above at the final
        // setContentView, so its views are the ones configured here.
        val content = View.inflate(this, R.layout.settings_screen, null) as ViewGroup

        val adapter = TemplateListAdapter(this)
        if (AppManager.getInstance().isTablet) {
            content.removeView(content.findViewById<View>(R.id.settings_listview))

            val templateList = GridView(this)
            templateList.adapter = adapter
            templateList.numColumns = 2
            templateList.onItemClickListener = adapter;
            content.addView(templateList)
        } else {
            val templateList = content.findViewById<View>(R.id.settings_listview) as ListView
            templateList.adapter = adapter
            templateList.onItemClickListener = adapter
        }
        content.findViewById<Toolbar>(R.id.toolbar).also { toolbar = it }.setTitle("Layout templates")

        setContentView(content)
    }
}

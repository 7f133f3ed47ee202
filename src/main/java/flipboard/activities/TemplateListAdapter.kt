/*
 * Serves GroupStyle.all as a ListView adapter and also as that list's click listener, so the one
 * object must be set as both on the same list. Positions index the template list directly and
 * double as row ids.
 */
package flipboard.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.core.R
import flipboard.gui.section.GroupStyle
import flipboard.model.SectionPageTemplate

/**
 * The page templates a section's flipped pages are laid out with ([GroupStyle.all]), one row each:
 * its name and description over a portrait preview of its areas. A tap on a row shows the
 * template's landscape preview.
 */
internal class TemplateListAdapter(private val context: Context) : BaseAdapter(), AdapterView.OnItemClickListener {

    private val templates: List<SectionPageTemplate> = GroupStyle.all

    override fun getCount(): Int = templates.size

    override fun getItem(position: Int): SectionPageTemplate = templates[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Reuses a recycled row when given one. The preview frame is emptied first because a recycled
     * row still holds the previous template's preview, and adding another would stack them.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.template_list_row, parent, false)
        val template = getItem(position)
        row.findViewById<TextView>(R.id.template_list_row_name).text = template.name
        row.findViewById<TextView>(R.id.template_list_row_description).text = template.description
        val preview = row.findViewById<FrameLayout>(R.id.template_list_row_preview)
        preview.removeAllViews()
        preview.addView(SectionPageTemplatePreview(context, template, portrait = true, available = true))
        return row
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val template = getItem(position)
        // The landscape preview is built fresh for the dialog, while rows only ever show the
        // portrait one; OK just dismisses it.
        AlertDialog.Builder(context)
            .setTitle(template.name)
            .setView(SectionPageTemplatePreview(context, template, portrait = false, available = true))
            .setPositiveButton(R.string.ok_button, null)
            .show()
    }
}

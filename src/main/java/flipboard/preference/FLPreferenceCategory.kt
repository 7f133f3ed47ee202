/*
 * Draws a settings category header whose title can be hidden, made bold or underlined. Each setter
 * stores its flag and calls notifyChanged so the list rebinds the row, and onBindViewHolder then
 * applies all three flags to the layout's views.
 */
package flipboard.preference

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import flipboard.core.R

/**
 * The settings screens' category header. Its title can be hidden ([setHideTitle]), underlined by
 * a divider ([isUnderlined]) or drawn in the app's bold header style ([isFlipboardStyle]).
 */
open class FLPreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : PreferenceCategory(context, attrs) {

    var isFlipboardStyle: Boolean = false
        set(value) {
            field = value
            notifyChanged()
        }

    var isUnderlined: Boolean = false
        set(value) {
            field = value
            notifyChanged()
        }

    private var hideTitle: Boolean = false

    init {
        // The layout must hold android.R.id.title and preference_category_underline; a view it
        // lacks is skipped at bind time, not an error.
        layoutResource = R.layout.preference_category_fl
    }

    fun setHideTitle(hide: Boolean) {
        hideTitle = hide
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val titleView = holder.findViewById(android.R.id.title) as? TextView
        // A null or empty title hides the title view too, even when hideTitle is false.
        titleView?.visibility = if (hideTitle || title.isNullOrEmpty()) View.GONE else View.VISIBLE
        titleView?.setTypeface(null, if (isFlipboardStyle) Typeface.BOLD else Typeface.NORMAL)
        holder.findViewById(R.id.preference_category_underline)?.visibility =
            if (isUnderlined) View.VISIBLE else View.GONE
    }
}

package flipboard.preference

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import ads.HelpshiftManager
import flipboard.core.R

/**
 * A settings row with a help button at its end: the button opens the help centre's section
 * [helpSectionId] (e.g. "550" for the content cache), the row itself behaves as any preference.
 */
open class PreferenceWithContextualHelp(
    context: Context,
    private val helpSectionId: String,
) : Preference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.preference_contextual_help)?.setOnClickListener { view ->
            view.context.findActivity()?.let { HelpshiftManager.showPublishSupport(it, helpSectionId) }
        }
    }

    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

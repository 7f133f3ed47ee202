package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.model.ConfigService

/** The words the item actions use for a service. */
object FollowLabels {
    /** The like action's label for items of [service] ("Like"). */
    @JvmStatic
    fun label(context: Context, service: ConfigService): String = context.getString(R.string.like)
}

package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.gui.section.ServiceKind
import flipboard.model.ConfigService

/** The words the app's actions take on each service. */
object ActionStringHelper {
    /**
     * The verb of a like on [service] (lower case): "favorite" on the fediverse's services, whose
     * likes are stars, "like" elsewhere.
     */
    @JvmStatic
    fun likeActionString(context: Context, service: ConfigService): String =
        if (ServiceKind.fromServiceId(service.id ?: "flipboard") == ServiceKind.MASTODON) {
            context.getString(R.string.social_action_favorite)
        } else {
            context.getString(R.string.social_action_like)
        }
}

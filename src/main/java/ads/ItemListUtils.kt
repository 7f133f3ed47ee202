package ads

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager

/**
 * Small helpers shared by the app's views: the web views' user agent and crash-report breadcrumbs.
 */
object ItemListUtils {
    /** [items] with each group's items in its place (recursively): the single items they show. */
    @JvmStatic
    fun flattenItems(items: List<flipboard.model.FeedItem>): List<flipboard.model.FeedItem> =
        items.flatMap { item -> item.items?.let { flattenItems(it) } ?: listOf(item) }


    /** [remoteId] without the "auth/" prefix the server puts on the ids of the user's own sections. */
    @JvmStatic
    fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")

    /** Writes [bitmap] to [file] as a JPEG. */
    @JvmStatic
    fun saveBitmap(bitmap: android.graphics.Bitmap, file: java.io.File) {
        java.io.FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Marks [label] in the debug log, to follow the order the feed's visibility work runs in. */
    @JvmStatic
    fun trace(label: String) {
        flipboard.util.Logger.main.d { label }
    }

    /** True when the device's language is written right to left (the layout mirrors). */
    @JvmStatic
    fun isRtl(): Boolean =
        android.text.TextUtils.getLayoutDirectionFromLocale(java.util.Locale.getDefault()) == android.view.View.LAYOUT_DIRECTION_RTL

    /**
     * The web views' user agent: the system's [defaultUserAgent] followed by the app's name and
     * version ("<system agent> <app name>/<version>"), so pages can tell they run inside the app.
     */
    @JvmStatic
    fun buildUserAgent(defaultUserAgent: String?): String {
        val context = FlipboardManager.instance.appContext
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString().replace(' ', '_')
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        } ?: "0"
        val suffix = "$appName/$version"
        return if (defaultUserAgent.isNullOrEmpty()) suffix else "$defaultUserAgent $suffix"
    }

    /** Records [message] in the log that goes with the next crash report. */
    @JvmStatic
    fun leaveBreadcrumb(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    /** The like action's icon: filled when the item is liked, outlined when not. */
    @JvmStatic
    fun likeIconRes(service: ConfigService, isLiked: Boolean): Int =
        if (isLiked) R.drawable.ic_action_like_selected else R.drawable.ic_action_like

    /** The comment action's icon. */
    @JvmStatic
    fun commentIcon(service: ConfigService): Drawable? =
        ContextCompat.getDrawable(FlipboardManager.instance.appContext, R.drawable.ic_action_comment)

    /**
     * Shows [messageRes] in a snackbar at the bottom of [view]'s screen, with an Undo button that
     * runs [onUndo] when one is given.
     */
    @JvmStatic
    fun showMessage(view: android.view.View, activity: android.app.Activity, messageRes: Int, onUndo: (() -> Unit)?) {
        showSnackbar(view, activity, messageRes, actionMsgId = if (onUndo != null) R.string.undo_button else null, action = onUndo)
    }
}

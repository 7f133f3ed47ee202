package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import androidx.core.graphics.ColorUtils
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException

/**
 * The device's display: its metrics and its size in pixels, in the current orientation; with
 * the small context, view and paint helpers that the screens use together with them (the app's
 * package manager, its debuggable flag).
 */
object DeviceInfo {

    private val appContext: Context get() = FlipboardManager.instance.appContext

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /** Screen width in pixels, in the current orientation. */
    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    /** Screen height in pixels, in the current orientation. */
    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    /** The tallest a bottom sheet may open: the whole screen height. */
    @JvmStatic
    val maxSheetHeight: Int get() = screenHeight()

    /** Whether this is a debuggable (development) build of the app. */
    @JvmStatic
    val debug: Boolean get() = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    /** The activity behind [context], unwrapping context wrappers, or null when there is none. */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** The nearest ancestor of [view] (the view itself included) that is a [type], or null. */
    @JvmStatic
    fun <T> findParent(view: View, type: Class<T>): T? {
        var current: Any? = view
        while (current != null) {
            if (type.isInstance(current)) return type.cast(current)
            current = (current as? View)?.parent
        }
        return null
    }

    /** Whether [view] and all its ancestors are visible and it is attached to a window. */
    @JvmStatic
    fun isVisible(view: View): Boolean = view.isShown

    /** Tablets are screens of at least 600dp on their shorter side. */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** Whether some installed app can handle [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /** Opens [uri] in the app that handles it (for example the store for a market: link); false when none does. */
    @JvmStatic
    fun openInExternalApp(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** Text paint set up as the app draws text: anti-aliased with subpixel positioning. */
    @JvmStatic
    fun setupPaint(paint: Paint) {
        paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    /** [from] blended toward [to]: a ratio of 0 gives [from], 1 gives [to]. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int = ColorUtils.blendARGB(from, to, ratio.coerceIn(0f, 1f))

    /** The parts joined in order, missing ones left out: concat("default_", "News") is "default_News". */
    @JvmStatic
    fun concat(vararg parts: String?): String = parts.filterNotNull().joinToString("")

    /**
     * A new, empty file [name] in the app's cache folder [dir] (made when missing), or null when it
     * can't be created.
     */
    @JvmStatic
    fun createFile(context: Context, dir: String, name: String): File? =
        try {
            val folder = File(context.cacheDir, dir).apply { mkdirs() }
            File(folder, name).takeIf { it.exists() || it.createNewFile() }
        } catch (e: IOException) {
            null
        }
}

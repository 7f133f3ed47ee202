package ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.flipboard.bottomsheet.BottomSheetLayout
import java.util.Locale

/**
 * View, colour, drawable, text and keyboard helpers shared by the app's screens.
 */
object ViewUtils {

    /** The companion briefing app is installed on the device. */
    @JvmStatic
    fun isBundleInstalled(context: android.content.Context): Boolean = try {
        context.packageManager.getPackageInfo("flipboard.app", 0)
        true
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes colorResId: Int): Int = ContextCompat.getColor(context, colorResId)

    /**
     * The colour that the context's theme gives [attr], following a reference to a colour resource
     * or a colour state list (its default colour).
     */
    @JvmStatic
    @ColorInt
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) {
            return 0
        }
        return if (value.resourceId != 0) {
            ContextCompat.getColorStateList(context, value.resourceId)?.defaultColor ?: value.data
        } else {
            value.data
        }
    }

    /** The colour of the colour resource, as [getColor]. */
    @JvmName("getColorOf")
    @ColorInt
    fun Context.getColorCompat(@ColorRes colorResId: Int): Int = getColor(this, colorResId)

    /** The colour that this context's theme gives [attr], as [getThemeColor]. */
    @JvmName("getThemeColorOf")
    @ColorInt
    fun Context.getThemeColor(@AttrRes attr: Int): Int = getThemeColor(this, attr)

    @JvmStatic
    fun getColorDrawable(context: Context, @ColorRes colorResId: Int): Drawable = ColorDrawable(getColor(context, colorResId))

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes drawableResId: Int): Drawable =
        requireNotNull(AppCompatResources.getDrawable(context, drawableResId)) { "no drawable $drawableResId" }

    /** A tinted copy of [drawable]; the original and others sharing its state keep their colour. */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }

    @JvmStatic
    fun tintView(view: View, @ColorInt color: Int) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
        if (view is ImageView) {
            view.imageTintList = ColorStateList.valueOf(color)
        }
    }

    /** Tints the image of [imageView]; null removes the tint. */
    @JvmStatic
    fun setImageTint(imageView: ImageView, @ColorInt color: Int?) {
        imageView.imageTintList = color?.let { ColorStateList.valueOf(it) }
    }

    @JvmStatic
    fun setColorFilter(imageView: ImageView, @ColorInt color: Int, mode: BlendModeCompat) {
        imageView.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    /** Tints [drawable] with [color] blended by [mode] (e.g. darkening a picture). */
    @JvmStatic
    fun setColorFilter(drawable: Drawable, @ColorInt color: Int, mode: BlendModeCompat) {
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    @JvmStatic
    fun setIcon(imageView: ImageView, drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
        imageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    /** Shows [text] in [textView], or hides the view (GONE) when there is no text. */
    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) {
        textView.text = text
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmName("setTextOrGoneOn")
    fun TextView.setTextOrGone(text: CharSequence?) = setTextOrGone(this, text)

    /** The quantity string for [count], or null when the count is zero or less. */
    fun Resources.pluralOrNull(@PluralsRes id: Int, count: Int?, format: (Int) -> String): String? =
        if (count != null && count > 0) getQuantityString(id, count, format(count)) else null

    @JvmStatic
    fun showToast(context: Context, @StringRes messageResId: Int) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        (activity.currentFocus ?: activity.window?.decorView)?.let { hideKeyboard(it) }
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    /**
     * Puts [layout] back as it is before any sheet was shown in it, once its sheet closed: a next
     * sheet peeks at its default height (all of it) rather than at the one the last sheet set.
     */
    fun reset(layout: BottomSheetLayout) {
        layout.setPeekSheetTranslation(0f)
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** The extra, or [defaultValue] when the intent is null or its extras can't be read. */
    @JvmStatic
    fun getBooleanExtra(intent: Intent?, name: String, defaultValue: Boolean): Boolean =
        try {
            intent?.getBooleanExtra(name, defaultValue) ?: defaultValue
        } catch (e: RuntimeException) {
            defaultValue
        }

    @JvmStatic
    fun getLocale(configuration: Configuration): Locale = configuration.locales[0]

    /** Whether the app came with the device (installed on its system image). */
    @JvmStatic
    fun isBundledBuild(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
}

package ui

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Colour filters that tint an icon or drawable one solid colour (keeping its shape and alpha). */
object ColorFilters {

    @JvmStatic
    fun fromColor(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun fromColorResource(context: Context, @ColorRes colorRes: Int): ColorFilter =
        fromColor(ContextCompat.getColor(context, colorRes))
}

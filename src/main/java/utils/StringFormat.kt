package utils

import java.util.Locale

/** Formats text with java.util.Formatter patterns (`%s`, `%1$s`, `%d`, `%.1f`) in the user's locale. */
object StringFormat {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)
}

/** This pattern with [args] filled in: `getString(R.string.by_x).formatWith(name)`. */
fun String.formatWith(vararg args: Any?): String = StringFormat.format(this, *args)

package util

import android.app.PendingIntent
import android.os.Build

/** PendingIntent flags with the mutability flag that Android 6+ (and 12+, where it is required) expects. */
object PendingIntentFlags {

    /** [flags] plus FLAG_MUTABLE when [mutable] (the receiver fills in extras), FLAG_IMMUTABLE otherwise. */
    @JvmStatic
    fun of(flags: Int, mutable: Boolean): Int = when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        mutable -> flags
        else -> flags or PendingIntent.FLAG_IMMUTABLE
    }
}

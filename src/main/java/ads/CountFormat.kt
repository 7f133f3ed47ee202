package ads

import android.icu.text.CompactDecimalFormat
import java.util.Locale

/** A count as the app shows it, short for large numbers in the user's locale: 950, 1.2K, 3.4M. */
fun formatCount(count: Int): String =
    if (count < 1000) {
        count.toString()
    } else {
        CompactDecimalFormat.getInstance(Locale.getDefault(), CompactDecimalFormat.CompactStyle.SHORT).format(count.toLong())
    }

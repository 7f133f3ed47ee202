package messages

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short messages to the user about what just happened. */
object UserMessages {
    /** Tells the user that what they asked for failed. */
    fun showError(context: Context, @StringRes message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

package flipboard.activities

import androidx.appcompat.app.AlertDialog
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.edit
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Invites a signed-in user who has no profile photo to add one, once per install: a dialog with
 * the empty avatar; tapping it (or the line under it) opens the avatar picker's choices (take a
 * photo, choose one), which uploads the photo as the user's avatar. The dialog closes once an
 * avatar is set, or with "Not now".
 */
object AvatarChooserComponent {

    private const val PREF_PROMPT_SHOWN = "avatar_chooser_prompt_shown"

    fun show(activity: FlipboardActivity) {
        val user = FlipboardManager.instance.currentUser
        if (!user.isLoggedIn) return
        val account = user.findAccount("flipboard") ?: return
        if (!account.profileImage.isNullOrBlank()) return
        val prefs = AppPreferences.prefs
        if (prefs.getBoolean(PREF_PROMPT_SHOWN, false)) return
        prefs.edit { putBoolean(PREF_PROMPT_SHOWN, true) }

        val density = activity.resources.displayMetrics.density
        val avatarSize = activity.resources.getDimensionPixelSize(R.dimen.profile_avatar_size)
        val padding = (24 * density).toInt()
        val imageView = ImageView(activity)
        val subtitle = TextView(activity).apply {
            setText(R.string.avatar_chooser_prompt_subtitle)
            gravity = Gravity.CENTER
            setPadding(0, padding / 2, 0, 0)
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, 0)
            addView(imageView, LinearLayout.LayoutParams(avatarSize, avatarSize))
            addView(subtitle)
        }
        var dialog: AlertDialog? = null
        lateinit var picker: AvatarPicker
        picker = AvatarPicker(activity, imageView, subtitle) {
            if (!picker.avatarUrl.isNullOrBlank()) {
                dialog?.dismiss()
            }
        }
        dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.avatar_chooser_prompt_title)
            .setView(content)
            .setNegativeButton(R.string.avatar_chooser_not_now, null)
            .show()
    }
}

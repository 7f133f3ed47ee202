package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/**
 * A user's name, followed by the verified badge when the account has a verified type.
 */
class UsernameTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val badgePadding = (resources.displayMetrics.density * 4).toInt()

    /** Any non-null type shows the badge; null removes it. */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType != null) R.drawable.vip_account else 0
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
        compoundDrawablePadding = if (verifiedType != null) badgePadding else 0
    }
}

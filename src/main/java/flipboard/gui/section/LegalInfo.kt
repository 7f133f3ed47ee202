package flipboard.gui.section

import ads.ActivityNavigator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.service.AppSettings

/**
 * Shows the legal line of the sign-up screens ("By continuing you agree to the Terms of Use and the
 * Privacy Policy"), each name a link that opens that page from [navFrom].
 */
fun TextView.setupLegalInfo(navFrom: String) {
    val terms = context.getString(R.string.about_screen_terms_of_use)
    val privacy = context.getString(R.string.about_screen_privacy_policy)
    val text = context.getString(R.string.legal_info_agree_format, terms, privacy)
    val builder = SpannableStringBuilder(text)
    fun link(name: String, url: () -> String) {
        val start = text.indexOf(name)
        if (start < 0) return
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityNavigator.openGenericFragmentWithUrl(widget.context, name, url(), navFrom)
            }
        }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    link(terms) { AppSettings.current().termsOfUseURLString }
    link(privacy) { AppSettings.current().privacyPolicyURLString }
    setText(builder)
    movementMethod = LinkMovementMethod.getInstance()
}

/*
 * Builds header and byline text: a time-of-day greeting with the date, a publisher and author
 * line, an attribution that may carry a tappable publisher link, and a read-more label with the
 * app title in bold. Each function reads its strings through the given Context and keeps no state.
 */
package ads

import util.toDisplayText
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R as AppResources
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object BylineFormatter {
    /**
     * Builds the time-of-day greeting followed by the current date.
     * @param context Used for string resources.
     */
    fun buildGreeting(context: Context): String {
        val currentTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val currentHour = currentTime.get(Calendar.HOUR_OF_DAY)
        // Hours 4 to 11 pick morning and 12 to 18 afternoon; everything else, including 0 to 3,
        // falls to evening, so 18:59 is afternoon and 19:00 evening.
        val greetingResId = when (currentHour) {
            in 4..11 -> AppResources.string.today_tab_good_morning_greeting
            in 12..18 -> AppResources.string.today_tab_good_afternoon_greeting
            else -> AppResources.string.today_tab_good_evening_greeting
        }
        val greeting = context.resources.getString(greetingResId)
        // The long month name in the default locale, then the day of month, a comma and the year,
        // all taken from the same Calendar read as the greeting hour.
        val date = currentTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) +
                " " + currentTime.get(Calendar.DAY_OF_MONTH) + ", " + currentTime.get(Calendar.YEAR)
        return greeting + "\n" + date
    }

    /**
     * setOfNotNull drops null parts and merges a publisher equal to the author into one entry, so
     * both set to "A" give just "A".
     */
    fun buildPublisherLine(context: Context, publisher: String?, author: String?): String =
        setOfNotNull(
            publisher?.toDisplayText(),
            author?.toDisplayText()
        ).joinToString(context.getString(AppResources.string.dot_separator)).toDisplayText()

    fun buildAttribution(
        context: Context,
        publisherSectionLink: ValidSectionLink?,
        publisherName: String?,
        itemPrice: String?,
        linkColor: Int,
        typeface: Typeface?,
        isAttributionYoutube: Boolean,
        authorDisplayName: String?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence = when {
        // A YouTube attribution ignores the publisher and price; a null author becomes an empty
        // string, and trim strips whitespace left at either end.
        isAttributionYoutube -> context.getString(
            AppResources.string.on_service,
            authorDisplayName ?: "",
            context.getString(AppResources.string.youtube)
        ).trim()
        // With no link, the joined publisher and price are returned as plain text; otherwise the
        // same text goes to linkifyText with the one publisher link.
        publisherSectionLink == null -> listOfNotNull(publisherName, itemPrice)
            .joinToString(context.getString(AppResources.string.dot_separator))
        else -> listOfNotNull(publisherName, itemPrice)
            .joinToString(context.getString(AppResources.string.dot_separator)).linkifyText(
            links = listOf(publisherSectionLink),
            linkColor = linkColor,
            typeface = typeface,
            allLinks = true,
            onClickLink = onClickLink
        )
    }

    fun readMoreText(context: Context): CharSequence {
        val percents = context.getString(AppResources.string.read_more_on_flipboard)
        val spannable = SpannableString.valueOf(percents)
        val rider = context.getString(AppResources.string.flipboard_app_title)
        // The search ignores case, and if the title is missing from the translated string the text
        // is returned without the bold span.
        val start = spannable.indexOf(rider, ignoreCase = true)
        if (start != -1) {
            val end = start + rider.length
            val boldStyle = TypefaceStyleSpan(FlipboardManager.instance.boldTypeface)
            spannable.setSpan(boldStyle, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    fun String.toUserHandle(): String = "@" + this + "@social.example"
}

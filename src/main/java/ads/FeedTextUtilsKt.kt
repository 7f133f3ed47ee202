/*
 * Text helpers for feed items. They build styled text for topic headings, bylines and counts,
 * attach spans to existing text, and do plain string work such as capitalizing words, collapsing
 * whitespace and finding the first URL. linkifyText is the hub: buildAuthorByline and
 * linkifyFeedSectionLinks convert their links to ValidSectionLink and pass them through it. It
 * places clickable and typeface spans over section-link text, then URL spans over every web-URL
 * match. The heading builders start from an empty builder, style a prefix, append the receiver and
 * return an immutable SpannedString copy.
 */
package ads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.flipboard.data.models.ValidSectionLink
import contributors.Contributor
import androidx.compose.ui.graphics.Color
import Rd.v_2
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import ui.textview.AppFonts
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round
import utils.formatWith
import util.normalizedOrNull
import androidx.compose.ui.text.SpanStyle

/**
 * Splits only on single spaces, so tabs and newlines do not separate words. Runs of spaces leave
 * empty pieces that are kept, which preserves the spacing: "new  york" becomes "New  York".
 */
fun CharSequence.capitalizeWords(locale: Locale = Locale.getDefault()): String =
    split(" ").joinToString(" ") { capitalizeWord(locale, it) }

/**
 * Changes only the first character, and only if it is lowercase; titlecase may return more than
 * one character. The rest stays as is, so "iPHONE" becomes "IPHONE". An empty word is returned
 * unchanged.
 */
private fun capitalizeWord(locale: Locale, word: String): CharSequence {
    var res = word
    if (res.isNotEmpty()) {
        res = res[0].let { firstLetter ->
             (if (Character.isLowerCase(firstLetter)) firstLetter.titlecase(locale) else firstLetter.toString())
        } + res.substring(1)
    }
    return res
}

fun CharSequence.withTopicHeading(): CharSequence {
    return SpannableStringBuilder().apply {
        val fadeToGray = AlphaTextStyle(0.5f)
        val start = length
        val typefaceSpan = TypefaceStyleSpan(FlipboardManager.instance.lightTypeface)
        // The builder is still empty, so start and hashStart are both 0 and both spans cover the
        // same prefix.
        val hashStart = length
        append("# ")
        // Only the "# " prefix is styled.
        setSpan(typefaceSpan, hashStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // The exclusive end keeps the appended receiver text out of both spans.
        setSpan(fadeToGray, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        append(this@withTopicHeading)
    }.let { SpannedString(it) }
}

/**
 * Works like withTopicHeading, but with a bare "#", the black typeface and full alpha.
 */
fun CharSequence.withSmallHashHeading(): CharSequence =
    SpannableStringBuilder().apply {
        val hashColor = AlphaTextStyle(1.0f)
        val start = length
        val typefaceSpan = TypefaceStyleSpan(FlipboardManager.instance.blackTypeface)
        val hashStart = length
        append("#")
        // Only the "#" prefix is styled.
        setSpan(typefaceSpan, hashStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        setSpan(hashColor, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        append(this@withSmallHashHeading)
    }.let { SpannedString(it) }

/**
 * For example, "news" gives "# NEWS", and the range 0 to 1 covers only the "#". Kotlin's
 * uppercase() ignores the device locale.
 */
fun String.toFormattedTopicTitle(titleTextColor: Color): AnnotatedString {
    val title = "# " + uppercase()
    val style = SpanStyle(
        color = titleTextColor.copy(alpha = 0.5f),
        fontFamily = AppFonts.fontFamily,
        fontWeight = FontWeight.Light
    )
    // Only the "#" gets the style.
    return AnnotatedString(title, listOf(AnnotatedString.Range(style, 0, 1)))
}

/**
 * Any whitespace run, including newlines and tabs, becomes one space before trimming, so " a\n\tb
 * " gives "a b".
 */
fun String.collapseWhitespace(): String = replace(Regex("\\s+"), " ").trim()

fun FeedItem.getAuthorAttribution(context: Context): String = BylineFormatter.buildPublisherLine(
    context,
    authorSectionLink?.title ?: sourceDomain,
    authorDisplayName
)

/**
 * Build byline text for the item.
 */
fun FeedItem.buildAuthorByline(
    context: Context,
    linkColor: Int,
    typeface: Typeface? = null,
    onClickLink: ((sectionLink: ValidSectionLink) -> Unit)? = null
): CharSequence? =
    (authorSectionLink?.title ?: authorDisplayName)?.normalizedOrNull()?.let {
        // If the name is missing or normalizes to null, the whole byline is null and nothing is
        // linkified.
        context.getString(R.string.toc_magazine_byline).formatWith(it)
    }?.run {
        // allLinks is false, so only textLink and author links are spanned. A link whose text is
        // not found in the byline string gets no span.
        linkifyText(
            sectionLinks?.mapNotNull { it.toValidSectionLink() },
            linkColor,
            typeface,
            false,
            onClickLink = onClickLink
        )
    }

/**
 * Build byline text for a list of contributors.
 */
fun List<Contributor>.toBylineText(context: Context): CharSequence? {
    // Only the first one or two names are used; the rest are counted.
    val names = map { it.name }
    return when (size) {
        0 -> null
        1 -> context.getString(R.string.toc_magazine_byline).formatWith(names[0])
        2 -> context.getString(R.string.section_cover_by_xx_and_x_format).formatWith(names[0], names[1])
        else -> {
            // The first name is shown and the rest are counted, so 5 contributors give the first
            // name and 4.
            val otherCount = size - 1
            context.getString(
                if (otherCount == 1) R.string.section_cover_by_x_and_n_other_person_format
                else R.string.section_cover_by_xx_and_n_others_format
            ).formatWith(names[0], otherCount)
        }
    }
}

/**
 * Formats a count with a metric suffix, e.g. 1500 as "1.5k".
 */
fun Int.toCompactCountString(): String {
    // Negative values also take this branch, so -5000 stays "-5000".
    return if (this < 1000) {
        toString()
    } else {
        val value = toDouble()
        // This is the integer part of the base-1000 logarithm: 1500 gives 1.058, so 1, and
        // 2,500,000 gives 2.
        val exponent = (ln(value) / ln(1000.0)).toInt()
        // 1999 scales to 1.999, which rounds to the whole value 2.0, so no decimals are used and
        // it prints "2k". 150000 scales to 150, giving "150k".
        val scaled = value / 1000.0.pow(exponent)
        // One decimal place below 100, unless the value rounded to one decimal is whole.
        val decimals = if (!(scaled >= 100.0) && round(10.0 * scaled) / 10.0 % 1 != 0.0) 1 else 0
        // Exponent 1 picks 'k' and 2 picks 'M'. An Int stays below about 2.1e9, so it reaches 'G'
        // at most. String.format uses the default locale, so the decimal separator may be a comma.
        String.format("%.${decimals}f%c", scaled, "kMGTPE"[exponent - 1])
    }
}

/**
 * Extract the attribution domain from an image URL, or null if it is blacklisted.
 */
fun String.imageAttributionDomain(): String? =
    v_2.k.f(this)?.y()?.takeIf { it !in AppSettings.current().imageAttributionDomainBlacklist }

/**
 * Returns the first Patterns.WEB_URL match, or null if there is no match or the match is blank.
 */
fun CharSequence.firstWebUrl(): String? {
    val matcher = Patterns.WEB_URL.matcher(this)
    if (matcher.find()) {
        val url: String = matcher.group()
        if (!url.isBlank()) return url
    }
    return null
}

/**
 * The substring must occur in the text, since an index of -1 makes insert throw. An empty
 * substring puts "#" at the front.
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence = with(StringBuilder(this)) {
    insert(this@insertHashBefore.indexOf(substring), '#')
    toString()
}

fun TextView.setTextWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, charToReplaceWithDrawable: Char) {
    // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size first.
    drawableToShow.setBounds(
        0,
        0,
        drawableToShow.intrinsicWidth,
        drawableToShow.intrinsicHeight
    )
    val imageSpan = ImageSpan(drawableToShow)
    val ss = SpannableString(stringWithDrawable)
    // Only the first occurrence is covered by the image, and the character stays in the text
    // underneath. If the character is absent, the text is set without a span.
    val idx: Int = stringWithDrawable.indexOf(charToReplaceWithDrawable)
    if (idx > -1 && idx < stringWithDrawable.length) {
        ss.setSpan(imageSpan, idx, idx + 1, 0)
    }
    text = ss
}

/**
 * Links the text with section link text spans and url spans.
 *
 * @param links the links to linkify
 * @param linkColor the color to use for the links
 * @param typeface an optional link typeface
 * @param allLinks whether to use all links instead of only the text and author links
 * @param currentSectionRemoteId links to this section are skipped unless [allLinks] is set
 * @param onClickLink called when one of the links is clicked
 */
fun CharSequence.linkifyText(
        links: List<ValidSectionLink>?,
        linkColor: Int,
        typeface: Typeface? = null,
        allLinks: Boolean = false,
        currentSectionRemoteId: String? = null,
        onClickLink: ((sectionLink: ValidSectionLink) -> Unit)? = null
): CharSequence {
    // If the receiver is already a SpannableString, valueOf returns it as is, so spans are added
    // to the caller's object. Otherwise a copy is made. Unless allLinks is set, links are kept
    // only if their type is textLink or author and they do not point at currentSectionRemoteId.
    // The link text is the title, or else the name. The start is textRange[0], or else the first
    // case-insensitive match. The end is the start plus textRange[1] or the text length. For "By
    // Jane Doe" with title "Jane Doe", this gives 3 to 11. Links whose start or end falls outside
    // the text get no spans.
    val toReturn = SpannableString.valueOf(this)
    (if (allLinks) links else links?.filter {
        (it.type == "textLink" || it.type == "author") && it.remoteId != currentSectionRemoteId
    })?.forEach { sectionLink ->
        (sectionLink.title?.normalizedOrNull() ?: sectionLink.name?.normalizedOrNull())
                ?.let { linkText ->
                    (sectionLink.textRange?.getOrNull(0) ?: toReturn.indexOf(linkText, ignoreCase = true))
                            .takeIf { it >= 0 && it <= toReturn.lastIndex }
                            ?.let { linkStart ->
                                ((sectionLink.textRange?.getOrNull(1) ?: linkText.length) + linkStart)
                                        .takeIf { it > linkStart && it <= toReturn.length }
                                        ?.let { linkEnd ->
                                            if (onClickLink != null)
                                                // updateDrawState sets only the colour and skips
                                                // super, so the link is not underlined.
                                                toReturn.setSpan(object : ClickableSpan() {
                                                    override fun onClick(widget: View) {
                                                        onClickLink(sectionLink)
                                                    }

                                                    override fun updateDrawState(ds: TextPaint) {
                                                        ds.color = linkColor
                                                    }
                                                }, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                            // The typeface span is applied even when there is no
                                            // click callback.
                                            if (typeface != null)
                                                toReturn.setSpan(TypefaceStyleSpan(typeface), linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                        }
                            }
                }
    }
    // The URL pass runs over the whole text after the section links, so a URL span can overlap a
    // section-link span.
    val matcher = Patterns.WEB_URL.matcher(toReturn)
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()
        toReturn.setSpan(LinkSpans.UrlSpan(matcher.group(), linkColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (typeface != null) toReturn.setSpan(TypefaceStyleSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return toReturn
}

/**
 * currentSectionRemoteId is left null, so when allLinks is false only the link type filters.
 */
fun CharSequence.linkifyFeedSectionLinks(
    links: List<FeedSectionLink>?,
    linkColor: Int,
    typeface: Typeface?,
    allLinks: Boolean,
    onClickLink: ((sectionLink: ValidSectionLink) -> Unit)?
): CharSequence = linkifyText(links?.mapNotNull { it.toValidSectionLink() }, linkColor, typeface, allLinks, onClickLink = onClickLink)

package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import ads.toCompactCountString
import flipboard.core.R
import flipboard.model.Metric

/**
 * The text and pictures that stand for an author or a section's audience: a count line (e.g.
 * "1.2K followers") and the placeholder avatar shown until (or instead of) a person's picture.
 */
object AuthorTextBuilder {

    /**
     * [names] as one line: the first [maxNames] joined by commas, then "+N" for the N names left
     * out (e.g. "Ann, Bo, Cy +2"); null when there are none.
     */
    @JvmStatic
    fun build(names: List<String>, maxNames: Int): String? {
        if (names.isEmpty()) return null
        val shown = names.take(maxNames).joinToString(", ")
        val rest = names.size - maxNames
        return if (rest > 0) "$shown +$rest" else shown
    }

    /**
     * A metric as a line of text: a follower metric as its follower count ("1.2K followers"),
     * any other as the server's displayed value and its type.
     */
    @JvmStatic
    fun buildMetricText(context: Context, metric: Metric): String =
        if (metric.type == "follower") {
            context.resources.getQuantityString(
                R.plurals.follower_count_flipboard_profile, metric.raw, metric.value ?: metric.raw.toCompactCountString()
            )
        } else {
            listOfNotNull(metric.value ?: metric.raw.toCompactCountString(), metric.type).joinToString(" ")
        }

    /**
     * A round placeholder of [sizePx] for a person known by [name]: the name's first letter on a
     * colour picked from the name, so one person always gets the same one ("?" without a name).
     */
    @JvmStatic
    fun getServiceIcon(context: Context, serviceName: String, dimenResId: Int): Drawable {
        val displayName = flipboard.service.FlipboardManager.instance.getConfigServiceByName(serviceName)?.name ?: serviceName
        return buildAvatarPlaceholder(context, displayName, context.resources.getDimensionPixelSize(dimenResId))
    }

    @JvmStatic
    fun buildAvatarPlaceholder(context: Context, name: String?, sizePx: Int): Drawable {
        val letter = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val colour = PLACEHOLDER_COLOURS[Math.floorMod(name.orEmpty().hashCode(), PLACEHOLDER_COLOURS.size)]
        return LetterAvatarDrawable(letter, colour, sizePx)
    }

    /**
     * A person's avatar in [mediaView]: their picture at [imageUrl] with a border of
     * [borderThicknessPx] in [borderColor], over the placeholder of [buildAvatarPlaceholder] that
     * stays when there is no picture.
     */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, imageUrl: String?, mediaView: flipboard.gui.FLMediaView, sizePx: Int, borderThicknessPx: Int, borderColor: Int) {
        val placeholder = buildAvatarPlaceholder(context, name, sizePx)
        if (imageUrl.isNullOrBlank()) {
            mediaView.getOrCreateImageView().setImageDrawable(placeholder)
        } else {
            flipboard.util.ImageManager.newRequestBuilder(context)
                .withImageUrl(imageUrl)
                .placeholder(placeholder)
                .withBorder(borderThicknessPx, borderColor)
                .intoMediaView(mediaView)
        }
    }

    private val PLACEHOLDER_COLOURS = intArrayOf(
        0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), 0xFFC62828.toInt(), 0xFF6A1B9A.toInt(), 0xFFEF6C00.toInt(), 0xFF00838F.toInt(),
    )

    private class LetterAvatarDrawable(private val letter: String, colour: Int, private val sizePx: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun getIntrinsicWidth(): Int = sizePx
        override fun getIntrinsicHeight(): Int = sizePx

        override fun draw(canvas: Canvas) {
            val b = bounds
            val radius = minOf(b.width(), b.height()) / 2f
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius
            val baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(letter, b.exactCenterX(), baseline, textPaint)
        }

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * An item's attribution line in [textColor]: its author ([showAuthor]), how long ago it was
     * posted ([showTime]) and its source's domain ([showSource]), the parts there are joined by
     * dots; null when none is there. [section]: the section it is shown in, when there is one.
     */
    @JvmStatic
    fun createAttribution(
        context: Context,
        @Suppress("UNUSED_PARAMETER") section: flipboard.service.Section?,
        item: flipboard.model.FeedItem,
        textColor: Int,
        showAuthor: Boolean,
        showTime: Boolean,
        showSource: Boolean,
    ): CharSequence? {
        val parts = listOfNotNull(
            item.authorDisplayName.takeIf { showAuthor },
            item.dateCreated.takeIf { showTime && it > 0 }?.let {
                android.text.format.DateUtils.getRelativeTimeSpanString(
                    it * 1000, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS
                ).toString()
            },
            item.sourceDomain.takeIf { showSource },
        ).filter { it.isNotBlank() }.distinct()
        if (parts.isEmpty()) return null
        val text = android.text.SpannableString(parts.joinToString(" \u2022 "))
        text.setSpan(android.text.style.ForegroundColorSpan(textColor), 0, text.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * The line that tells who an item is by: its author and, when different, the site it comes
     * from ("Jane Doe • example.com"); null when it names neither.
     */
    @JvmStatic
    fun getAuthorText(item: flipboard.model.FeedItem): CharSequence? =
        listOfNotNull(item.authorDisplayName, item.sourceDomain)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" \u2022 ")
            .ifEmpty { null }

    /**
     * A blurred copy of [bitmap]: shrunk by about [radius] / 25 (at least 2, at most 32) with
     * filtering and grown back, so each pixel becomes an average of its neighbourhood.
     */
    @JvmStatic
    fun blurBitmap(context: Context, bitmap: android.graphics.Bitmap, radius: Int): android.graphics.Bitmap {
        val factor = (radius / 25).coerceIn(2, 32)
        val smallWidth = (bitmap.width / factor).coerceAtLeast(1)
        val smallHeight = (bitmap.height / factor).coerceAtLeast(1)
        val small = android.graphics.Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, true)
        return android.graphics.Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}

/*
 * Maps an integer hash onto a fixed set of six opaque ARGB chart colors, and registers an
 * animated-image decoder on a Coil registry according to API level.
 */
package app.ui.util

import android.os.Build
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

object ChartPalette {

    private val CHART_COLOR_PALETTE = intArrayOf(
        (255 shl 24) or (225 shl 16) or (22 shl 8) or 25,
        (255 shl 24) or (16 shl 16) or (110 shl 8) or 182,
        (255 shl 24) or (13 shl 16) or (116 shl 8) or 43,
        (255 shl 24) or (253 shl 16) or (111 shl 8) or 45,
        (255 shl 24) or (159 shl 16) or (194 shl 8) or 68,
        (255 shl 24) or (134 shl 16) or (10 shl 8) or 96
    )

    @JvmStatic
    fun toChartPaletteColor(hash: Int): Int {
        // Takes the absolute value so negative hashes land in range, then reduces modulo the
        // palette size; for example, hash -7 gives 7 % 6 = 1, the second color.
        return CHART_COLOR_PALETTE[kotlin.math.abs(hash) % CHART_COLOR_PALETTE.size]
    }

    // ImageDecoder is only available from API 28; older devices use GifDecoder.
    fun ComponentRegistry.Builder.addAnimatedImageDecoder() {
        if (Build.VERSION.SDK_INT >= 28) {
            add(ImageDecoderDecoder.Factory())
        } else {
            add(GifDecoder.Factory())
        }
    }
}

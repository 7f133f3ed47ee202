package imaging

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * A change made to a loaded bitmap before it is shown (Picasso's Transformation under the names
 * the app gives it): [cacheKey] tells results apart in the memory cache, [cropToFocus] makes the
 * new bitmap.
 */
interface ImageTransformation : Transformation {
    fun cacheKey(): String
    fun cropToFocus(source: Bitmap): Bitmap

    override fun key(): String = cacheKey()
    override fun transform(source: Bitmap): Bitmap = cropToFocus(source)
}

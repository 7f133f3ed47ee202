package testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

/** What a laid-out view draws, as the tests see it (under Robolectric's native graphics). */
object Drawing {

    /**
     * Whether [view] shows on what lies behind it (the solid background of its nearest ancestor that
     * has one, else white): drawn alone over that colour, some pixel of it differs.
     */
    fun showsOnItsBackground(view: View): Boolean {
        val behind = generateSequence(view.parent as? View) { it.parent as? View }
            .firstNotNullOfOrNull { (it.background as? ColorDrawable)?.color } ?: Color.WHITE
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { eraseColor(behind) }
        view.draw(Canvas(bitmap))
        return (0 until view.width).any { x -> (0 until view.height).any { y -> bitmap.getPixel(x, y) != behind } }
    }
}

/*
 * Picks a Movie frame from the clock. While running, the frame time is the uptime since startTime,
 * wrapped by the movie's duration; while stopped, it is pausedAt. start and stop convert between
 * these two fields, so a resumed animation continues at the frame where it stopped. Each draw
 * while running calls invalidateSelf, which asks the host for another draw and keeps the animation
 * going.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays a decoded gif ([Movie]) as a drawable, scaled to its bounds. Several drawables may share
 * one Movie: each keeps its own start time and draws the frame for it.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    private var startTime = 0L
    /** Where a stopped animation stays, in ms from the start. */
    private var pausedAt = 0

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        // Example: duration 1000, startTime 5000 and uptime 7250 give (7250 - 5000) % 1000 = 250
        // ms. A zero duration skips the modulo and uses pausedAt.
        val time = if (running && duration > 0) {
            ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
        } else {
            pausedAt
        }
        movie.setTime(time)
        val b = bounds
        val movieWidth = movie.width()
        val movieHeight = movie.height()
        // A zero movie size would make the scale below divide by zero, and empty bounds have
        // nothing to show.
        if (movieWidth <= 0 || movieHeight <= 0 || b.isEmpty) return
        val save = canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width().toFloat() / movieWidth, b.height().toFloat() / movieHeight)
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(save)
        if (running) invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        if (running) return
        running = true
        startTime = SystemClock.uptimeMillis() - pausedAt
        invalidateSelf()
    }

    override fun stop() {
        if (!running) return
        val duration = movie.duration()
        pausedAt = if (duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0
        running = false
    }

    override fun isRunning(): Boolean = running
}

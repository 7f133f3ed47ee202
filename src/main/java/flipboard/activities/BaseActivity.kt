package flipboard.activities

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlin.math.abs

/**
 * Base of the app's content screens: a horizontal swipe to the end closes the screen (while
 * [swipeBackEnabled]), the time the screen is shown is counted, and subclasses name what they
 * show for usage reporting ([getUsageType], [getItemsForUsage], [getCurrentSection]).
 */
abstract class BaseActivity : FlipboardActivity() {

    /** While true, a swipe toward the end of the screen finishes the activity. */
    var swipeBackEnabled: Boolean = true

    /** True when another of the app's screens started this one (see [isLaunchedByFlipboard]). */
    var isInAppLaunch: Boolean = false

    /** Time the screen was shown before its current resume, in milliseconds. */
    var accumulatedTimeMillis: Long = 0
        private set

    /** Wall-clock time of the current resume; 0 while paused. */
    var resumeTimestampMillis: Long = 0
        private set

    private var swipeStartX = 0f
    private var swipeStartY = 0f
    private var swipeTracking = false

    /** The kind of page for usage events; by default the activity's class name. */
    open fun getUsageType(): String = javaClass.simpleName

    /** The items the screen shows, for usage events; null when it shows none. */
    open fun getItemsForUsage(): List<FeedItem>? = null

    /** The section the screen shows or was opened from; null when there is none. */
    open fun getCurrentSection(): Section? = null

    override fun getPageName(): String = getUsageType()

    /** When true, the screen appears without the window's enter animation (read once, after onCreate). */
    var skipEnterAnimation: Boolean = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (skipEnterAnimation) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /** The root of the content view. */
    fun contentRoot(): View = findViewById(android.R.id.content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isInAppLaunch = isLaunchedByFlipboard
    }

    override fun onResume() {
        super.onResume()
        resumeTimestampMillis = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        if (resumeTimestampMillis > 0) {
            accumulatedTimeMillis += System.currentTimeMillis() - resumeTimestampMillis
        }
        resumeTimestampMillis = 0
    }

    /**
     * With [darkSystemBars] the status and navigation bars are drawn black with light icons, for
     * screens on a dark background. Then the window layout is applied ([updateWindowLayout]).
     */
    fun applyWindowFlags(darkSystemBars: Boolean) {
        if (darkSystemBars) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.BLACK
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.BLACK
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        updateWindowLayout()
    }

    /** Hides the status bar while [fullscreen] is set and shows it otherwise; run again on configuration changes. */
    fun updateWindowLayout() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    /**
     * Watches the first finger for the swipe-back gesture: it closes the screen when it travels
     * toward the end by more than a quarter of the screen's width and at least twice as far
     * across as up or down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeBackEnabled) {
            swipeTracking = false
        } else {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    swipeStartX = ev.rawX
                    swipeStartY = ev.rawY
                    swipeTracking = true
                }
                MotionEvent.ACTION_CANCEL -> swipeTracking = false
                MotionEvent.ACTION_UP -> if (swipeTracking) {
                    swipeTracking = false
                    val rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
                    val dx = (ev.rawX - swipeStartX) * if (rtl) -1 else 1
                    val dy = abs(ev.rawY - swipeStartY)
                    if (dx > resources.displayMetrics.widthPixels / 4f && dx > 2 * dy) {
                        val handled = super.dispatchTouchEvent(ev)
                        finish()
                        return handled
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}

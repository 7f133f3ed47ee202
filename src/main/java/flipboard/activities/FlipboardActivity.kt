package flipboard.activities

import Mb.a_2
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import android.content.pm.ActivityInfo
import android.os.Build
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import dialogs.ProgressDialog
import flipboard.core.R
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.di.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import viewmodelfactory.DefaultViewModelFactories
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import intents.IntentExtras
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import flipboard.model.FeedItem
import flipboard.service.Section
import lifecycle.LifecycleEvent
import pb.l_2
import rx.LifecycleProvider

/**
 * Base of the app's screens. [getPageName] names the screen for usage events; a screen that
 * sets [fullscreen] hides the status bar while it is shown. Each screen holds its component of the
 * app's dependency graph ([generatedComponent]; a screen with injected members injects itself
 * through it in onCreate), and its view models come from the graph's factory where the graph
 * makes them.
 */
abstract class FlipboardActivity : AppCompatActivity(), LifecycleProvider, GeneratedComponentManager<Any> {

    private val componentManager by lazy { ActivityComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    var fullscreen: Boolean = false

    /** The screen's name in usage events; null for screens that log none. */
    open fun getPageName(): String? = null
    /**
     * True when another of the app's screens started this one: they mark their intents with the
     * "launched_by_flipboard_activity" extra. False for launches from outside (a widget, a link,
     * a notification).
     */
    val isLaunchedByFlipboard: Boolean
        get() = intent?.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false) ?: false

    open fun getPageId(): String? = getPageName()

    /** The view model that keeps a paged screen's [PageState]s; null for screens that keep none. */
    open fun getPageStateHolder(): PageStateHolder? = null

    /** What a paged screen keeps of one page across configuration changes (PageStateHolder.pageStates). */
    class PageState

    private var active = false

    /** True while the screen is resumed, in front of the user. */
    fun isActive(): Boolean = active

    override fun onResume() {
        super.onResume()
        active = true
        applyFullScreenSetting()
    }

    override fun onPause() {
        active = false
        super.onPause()
    }

    /** The app's central object, as the screens reach it (a screen may take it injected instead). */
    open val flipboardManager: FlipboardManager get() = FlipboardManager.instance

    /** The same central object under the name some screens use. */
    val appManager: FlipboardManager get() = FlipboardManager.instance

    /** The screen's toolbar, where it has one: its fragments add their menu clicks to it. */
    var toolbar: Toolbar? = null

    /**
     * Makes the layout's toolbar (the view R.id.toolbar, where the layout has one) this screen's
     * toolbar: with [enableHomeAsUp] its back arrow goes back, with [showFlipboardLogo] it shows the
     * link up to the app in place of the title.
     */
    fun setupToolbar(enableHomeAsUp: Boolean, showFlipboardLogo: Boolean) {
        val bar = findViewById<View>(R.id.toolbar) as? Toolbar ?: return
        (bar as? flipboard.gui.actionbar.FLToolbar)?.configure(enableHomeAsUp, showFlipboardLogo, null)
        setupToolbar(bar)
    }

    /** Makes [toolbar] (already configured in its layout) this screen's toolbar, shown as [showTitleBar] says. */
    fun setupToolbar(toolbar: Toolbar) {
        this.toolbar = toolbar
        toolbar.visibility = if (showTitleBar) View.VISIBLE else View.GONE
    }

    /** Whether the screen shows its toolbar; a screen whose content brings its own title (a web page) turns it off. */
    var showTitleBar: Boolean = true
        set(value) {
            field = value
            toolbar?.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * While true, a swipe toward the end of the screen closes it, on the screens that watch for the
     * gesture ([BaseActivity]); screens whose content takes such swipes, or that slide up as a
     * sheet, turn it off.
     */
    var swipeBackEnabled: Boolean = true

    /** When false, the screen closes without the window's exit animation. */
    var canAnimate: Boolean = true

    private val resultCallbacks = HashMap<Int, (requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    /** Each screen is shown in the locale override's locale when one is set (internal tools). */
    override fun attachBaseContext(newBase: android.content.Context) {
        val prefs = newBase.getSharedPreferences(AppPreferences.FILE_NAME, android.content.Context.MODE_PRIVATE)
        super.attachBaseContext(app.di.LocaleOverride.wrapContextWithLocale(newBase, prefs))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockOrientation()
        liveActivities.add(this)
        lifecycleSubject.e(LifecycleEvent.CREATE)
    }

    // ===== lifecycle stream =====
    private val lifecycleSubject = a_2.V0<LifecycleEvent>()

    /** The screen's lifecycle steps (create, start, stop, destroy) as a stream, for work bound to the screen. */
    override fun lifecycleEvents(): l_2<LifecycleEvent> = lifecycleSubject.X()

    override fun onStart() {
        super.onStart()
        lifecycleSubject.e(LifecycleEvent.START)
    }

    override fun onStop() {
        // Teardown steps go out before super, while the screen is still in its earlier state.
        lifecycleSubject.e(LifecycleEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.e(LifecycleEvent.DESTROY)
        hideLoading()
        dismissProgressIndicator()
        liveActivities.remove(this)
        isCreated = false
        super.onDestroy()
    }

    /** Set by a screen once its onCreate has built it (a screen that finishes early leaves it false). */
    var isCreated: Boolean = false

    /** True while the screen still waits to show its content; a screen clears it once its content view is set. */
    var isLoadingPending: Boolean = false

    // ===== usage reporting =====

    /** The kind of page for usage events; by default the activity's class name. */
    open fun getUsageType(): String = javaClass.simpleName

    /** The items the screen shows, for usage events; null when it shows none. */
    open fun getItemsForUsage(): List<FeedItem>? = null

    /** The section the screen shows or was opened from; null when there is none. */
    open fun getCurrentSection(): Section? = null

    /**
     * Shows or hides the screen's bottom bar ([animated] or at once), e.g. while a bottom sheet
     * covers the screen. Screens without one (all but the home) have nothing to do.
     */
    open fun setBottomBarVisible(visible: Boolean, animated: Boolean) {}

    // ===== pages =====
    private var activePageView: View? = null

    /** The page view the screen shows now (a paged screen's current page); null once that page is gone. */
    fun setActivePageView(view: View?) {
        activePageView = view
    }

    fun getActivePageView(): View? = activePageView

    private var padFlipView: flipboard.flip.FlipView? = null

    /**
     * The flipped pages the keyboard's page keys (and a game pad's shoulder buttons) turn on this
     * screen; null: none.
     */
    fun setPadFlipView(flipView: flipboard.flip.FlipView?) {
        padFlipView = flipView
    }

    /** The screen's pages may be turned by its own navigation (its page keys); false while a view takes those moves itself. */
    var isFlippingEnabled: Boolean = true
        private set

    /** The screen may be left by swiping it away; false while a view takes that move itself. */
    val isSwipeBackNavigationEnabled: Boolean
        get() = swipeBackEnabled

    /**
     * A view that scrolls sideways itself (e.g. a carousel on the page) takes the screen's
     * navigation moves while it is active: turning pages ([flipping]) and swiping back.
     */
    fun setNavigationEnabled(flipping: Boolean, swipeBack: Boolean) {
        isFlippingEnabled = flipping
        swipeBackEnabled = swipeBack
    }

    /** Gives the screen its navigation back (see [setNavigationEnabled]). */
    fun resetNavigation() = setNavigationEnabled(flipping = true, swipeBack = true)

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        val flipView = padFlipView
        if (flipView != null && flipView.isShown && isFlippingEnabled) {
            val step = when (keyCode) {
                android.view.KeyEvent.KEYCODE_PAGE_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_R1 -> 1
                android.view.KeyEvent.KEYCODE_PAGE_UP, android.view.KeyEvent.KEYCODE_BUTTON_L1 -> -1
                else -> 0
            }
            val count = flipView.adapter?.count ?: 0
            val target = flipView.currentItem + step
            if (step != 0 && target in 0 until count) {
                flipView.setCurrentItem(target, true)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** The root of the content view. */
    fun contentRoot(): View = findViewById(android.R.id.content)

    // ===== loading indicator =====

    /** The screen's "Loading…" spinner, shown over it while it waits on a service; [hideLoading] takes it away. */
    val loadingDialog: LoadingIndicator by lazy { LoadingIndicator() }

    fun hideLoading() = loadingDialog.dismiss()

    /** True while the screen can still show dialogs: it is neither finishing nor destroyed. */
    val isUiAvailable: Boolean get() = !isFinishing && !isDestroyed

    inner class LoadingIndicator {
        private var cancelable = false
        private var dialog: ProgressDialog? = null
        private var messageRes = R.string.loading

        /** Whether Back closes the spinner. */
        fun setCancelable(cancelable: Boolean): LoadingIndicator = apply { this.cancelable = cancelable }

        /** The text beside the spinner ("Loading…" unless set), for the next time it is made. */
        fun setMessage(@androidx.annotation.StringRes messageRes: Int): LoadingIndicator = apply {
            if (messageRes != this.messageRes) dialog?.takeUnless { it.isShowing }?.let { dialog = null }
            this.messageRes = messageRes
        }

        fun show() {
            if (!isUiAvailable) return
            val shown = dialog ?: ProgressDialog(this@FlipboardActivity, messageRes).also { dialog = it }
            shown.setCancelable(cancelable)
            if (!shown.isShowing) shown.show()
        }

        fun dismiss() {
            dialog?.takeIf { it.isShowing }?.dismiss()
        }
    }

    // ===== back press and drawer =====

    /**
     * Hands back presses to [onBack] first: when it returns true the press is used up, otherwise
     * the screen's default back handling runs (closing it).
     */
    fun runWhenReady(onBack: () -> Boolean) {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!onBack()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /** Takes a back press first; returns true when it used the press up. */
    fun interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    private val backPressedListeners = ArrayList<OnBackPressedListener>()

    private val backPressedListenersCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // The listener added last hears the press first; when none uses it up, the screen's
            // other back handling runs.
            if (backPressedListeners.asReversed().toList().none { it.onBackPressed() }) {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = backPressedListeners.isNotEmpty()
            }
        }
    }

    /** [listener] hears back presses (before the screen's own handling) until it is removed. */
    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        if (backPressedListeners.isEmpty()) {
            onBackPressedDispatcher.addCallback(this, backPressedListenersCallback)
        }
        backPressedListeners += listener
        backPressedListenersCallback.isEnabled = true
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners -= listener
        if (backPressedListeners.isEmpty()) {
            backPressedListenersCallback.isEnabled = false
            backPressedListenersCallback.remove()
        }
    }

    /**
     * The layout that shows this screen's bottom sheets, laid over its content (made on first use).
     * Back closes the sheet it shows.
     */
    val bottomSheetLayout: BottomSheetLayout by lazy {
        BottomSheetLayout(this).also { layout ->
            (contentRoot() as ViewGroup).addView(
                layout,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            addOnBackPressedListener {
                if (layout.isSheetShowing) {
                    layout.dismissSheet()
                    true
                } else {
                    false
                }
            }
        }
    }

    /** Closes the bottom sheet shown now (if any) and brings back the bottom bar a sheet hides. */
    fun closeBottomSheet() {
        if (bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
        }
        setBottomBarVisible(visible = true, animated = true)
    }

    private var progressDialog: Dialog? = null

    /**
     * The screen's busy indicator: a spinner over the screen that stops the user until
     * [dismissProgressIndicator] (made on first use; [Dialog.show] shows it).
     */
    fun progressIndicator(): Dialog = progressDialog ?: Dialog(this).also { dialog ->
        dialog.setContentView(ProgressBar(this).apply { isIndeterminate = true })
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog = dialog
    }

    /** Hides the busy indicator, when it shows. */
    fun dismissProgressIndicator() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /** A panel the screen opens over its content (a side or bottom drawer); back closes it first. */
    inner class Drawer {
        private var panel: View? = null

        val isOpen: Boolean get() = panel?.parent != null

        /** Shows [view] over the content, in place of any panel open now. */
        fun open(view: View) {
            close()
            (contentRoot() as ViewGroup).addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            panel = view
        }

        fun close() {
            panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
            panel = null
        }
    }

    val drawer: Drawer = Drawer()

    // ===== window =====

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

    /** The intent of the screen above this one (the home), to go up to it; [navFrom] says from where. */
    fun createUpIntent(navFrom: String): Intent =
        flipboard.gui.board.HomeCarouselActivity.createIntent(this, navFrom)

    /**
     * Goes up to [upIntent]'s screen: back to it when it is below this one in the task, else (this
     * screen opened on its own, e.g. from a notification) the screen is started and this one closes.
     */
    fun navigateUp(upIntent: Intent) {
        if (isTaskRoot || shouldUpRecreateTask(upIntent)) {
            startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        } else {
            navigateUpTo(upIntent)
        }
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

    /** Phones show the app in portrait; tablets turn with the device. Screens may choose otherwise. */
    open fun lockOrientation() {
        if (FlipboardManager.instance.isPhone) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Hides the status bar when the screen asks for it ([fullscreen]) or the "Full Screen" setting is on. */
    fun applyFullScreenSetting() {
        if (fullscreen || AppPreferences.sharedPreferences().getBoolean(PREF_FULL_SCREEN, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /** Starts [intent] for a result, which is handed to [onResult] instead of [onActivityResult]. */
    fun startForResult(intent: Intent, requestCode: Int, onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultCallbacks[requestCode] = onResult
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    /** As [startForResult], with the launch [options] (e.g. a scale-up animation); null for none. */
    fun launchForResult(intent: Intent, requestCode: Int, onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit, options: Bundle?) {
        resultCallbacks[requestCode] = onResult
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode, options)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks.remove(requestCode)
        if (callback != null) {
            callback(requestCode, resultCode, data)
        } else {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Up and the toolbar's back arrow: the same as the back key (back handlers first, then finish). */
    fun goBack() {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * The debug menu's "Report a bug": a mail draft (the user picks the mail app) whose body holds
     * the app's version, the device and the current screen, then [details] if given.
     */
    fun reportBug(subject: String?, details: String?) {
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        val body = buildString {
            append("App: ").append(packageName).append(' ').append(version ?: "?").append('\n')
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            append(", Android ").append(Build.VERSION.RELEASE).append('\n')
            append("Screen: ").append(getPageName() ?: javaClass.simpleName).append('\n')
            if (details != null) {
                append('\n').append(details).append('\n')
            }
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_SUBJECT, subject ?: "Bug report")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        startActivity(Intent.createChooser(send, subject ?: "Bug report"))
    }

    /**
     * An intent to the app's own start (its launcher activity, which routes to home or the first
     * launch), as a screen opened from outside the app uses to go on into the app.
     */
    fun createIntent(navFrom: String?): Intent {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        IntentExtras.putNavFrom(intent, navFrom)
        return intent
    }

    private var permissionRequests = 0

    /**
     * Asks the user for [permission] (the system's dialog, unless it is granted already); the
     * stream gives once whether it is granted.
     */
    fun requestPermission(permission: String): l_2<Boolean> {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return l_2.wrap(io.reactivex.rxjava3.core.Observable.just(true))
        }
        val result = io.reactivex.rxjava3.subjects.AsyncSubject.create<Boolean>()
        lateinit var launcher: androidx.activity.result.ActivityResultLauncher<String>
        launcher = activityResultRegistry.register(
            "permission_${permissionRequests++}_$permission",
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        ) { granted ->
            launcher.unregister()
            result.onNext(granted)
            result.onComplete()
        }
        launcher.launch(permission)
        return l_2.wrap(result.hide())
    }

    /** Starts another of the app's screens, marked as launched by the app ([isLaunchedByFlipboard]). */
    fun launch(intent: Intent) {
        intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        startActivity(intent)
    }

    /**
     * Keeps the count of fingers on the screen ([FlipboardManager.hasCurrentTouch]) up to date and
     * tracks each touch as a possible horizontal fling ([FlipboardManager.currentTouch], whose
     * flag [FlipboardManager.isCurrentTouchFlagged] stays until the next touch starts).
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        val manager = FlipboardManager.instance
        manager.touchesDown = when (ev.actionMasked) {
            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> 0
            android.view.MotionEvent.ACTION_POINTER_UP -> ev.pointerCount - 1
            else -> ev.pointerCount
        }
        when (ev.actionMasked) {
            // The tracker makes itself the current touch.
            android.view.MotionEvent.ACTION_DOWN -> ads.SwipeGestureTracker(ev, true, true)
            android.view.MotionEvent.ACTION_MOVE -> manager.currentTouch?.onMove(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Shows [dialog] while this screen can still show one (not finishing or destroyed). */
    fun showDialog(dialog: android.app.Dialog) {
        if (!isFinishing && !isDestroyed) {
            dialog.show()
        }
    }

    /** Dismisses [dialog] when it is still shown on this screen; a dialog already gone is left alone. */
    fun dismiss(dialog: android.content.DialogInterface) {
        if (dialog is android.app.Dialog && !dialog.isShowing) return
        if (!isDestroyed) {
            dialog.dismiss()
        }
    }

    /** After [finish]: the closing screen slides away to the end, as a pushed screen returns. */
    fun afterFinish() {
        if (canAnimate) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, flipboard.core.R.anim.slide_out_to_end)
        }
    }

    override fun finish() {
        super.finish()
        if (!canAnimate) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"

        /** The "Full Screen" setting's key (the settings screen's check box). */
        const val PREF_FULL_SCREEN = "fullscreen"

        /** The screens created and not yet destroyed (held weakly). */
        private val liveActivities: MutableSet<FlipboardActivity> =
            java.util.Collections.newSetFromMap(java.util.WeakHashMap())

        /** Runs [action] on each live (created, not yet destroyed) screen of class [type]. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachActivity(type: Class<T>, action: (T) -> Unit) {
            liveActivities.filterIsInstance(type).forEach(action)
        }
    }
}

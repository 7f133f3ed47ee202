package start

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListAdapter
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration

/** A clear failure of the start command: StartApp prints its message alone, without a stack trace. */
class StartError(message: String) : RuntimeException(message)

/**
 * Not a test (surefire does not pick up this name): the body of the start command, run by StartApp.
 * Starts the manifest's launcher activity (Robolectric makes the manifest's Application), then runs the
 * steps from the system property start.steps, one a line, as a finger and the device's keys give them,
 * and after the start and each step prints what is on screen (the top activity's views and Compose
 * semantics nodes, then the windows over it) and saves it as drawn, target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The device (see device()): a phone's screen, Google Play services (Robolectric's device has none), so the account
// screen offers Google sign-in here too (device() adds their account picker), and a Facebook app the SDK takes as
// Facebook's (device() adds its login); its media player plays what it is given; it makes a screen again (a theme
// change) when nothing else runs.
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [testing.PlayServicesPresent::class, testing.FacebookAppSigned::class, testing.LoadingWebView::class, testing.PlayingMediaPlayer::class, testing.QueuedRecreate::class])
class StartRun {
    /** One visible thing on the screen: a view, or a Compose semantics node. */
    private class Item(val depth: Int, val label: String, val id: String?, val text: String?, val view: View?, val tap: () -> Unit) {
        /** For a list or scroll view: scrolls it a screen down or up if it can scroll that way, else false. */
        var scroll: ((down: Boolean) -> Boolean)? = null

        /** For a text field: types into it (replacing its text); [hint] is its hint, label or placeholder. */
        var type: ((String) -> Unit)? = null
        var hint: String? = null
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val outDir = File(System.getProperty("start.out", "target/start"))

    @Test
    fun run() {
        val steps = System.getProperty("start.steps", "").split("\n").filter { it.isNotBlank() }
        outDir.mkdirs()
        outDir.listFiles { f -> f.name.matches(Regex("step-\\d+\\.png")) }?.forEach { it.delete() }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).firstOrNull()?.activityInfo
            ?: throw StartError("no launcher activity: src/main/AndroidManifest.xml declares no activity with MAIN/LAUNCHER")
        println("start: application ${app.javaClass.name}, launcher ${launcher.name}")
        // The app talks to the stand-in content server on this machine, not to an outside host.
        println("start: content server ${devserver.DevServer.start(app)}")
        device()
        // Saved passwords: the device runs no framework Credential Manager (Robolectric's answers nothing), so the store
        // is the provider the app's manifest names (the stand-in, stubs/passwordstore), as before Android 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // A development build (START_DEBUGGABLE=1) carries the debuggable flag; a store build does not.
        val debuggable = System.getProperty("start.debuggable") == "1"
        app.applicationInfo.flags = if (debuggable) app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            else app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        println("start: ${if (debuggable) "development (debuggable)" else "store"} build")
        launch(main.setClassName(app.packageName, launcher.name))
        follow()
        show(0, "start")
        steps.forEachIndexed { i, step ->
            if (stack.isEmpty()) throw StartError("step ${i + 1} '$step': no activity left")
            perform(step)
            follow()
            show(i + 1, step)
        }
    }

    /** The device the app runs on, beside what @Config gives it (Play services): its screen, its apps and accounts. */
    private fun device() {
        // The install-time permission the app asks for, granted as a device grants it (Facebook's login checks it).
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        // A spinner tells its listener of a pick after the layout that shows the picked view, as a device's does
        // (Robolectric's own tells it at once, with no view).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The sign-in apps (stand-ins): Samsung's, Play services' account picker, Facebook's, each with the account the
        // stand-in server's data links to a user, and a Twitter account for Twitter's login.
        testing.SignInApps.install()
        // Another screen (START_QUALIFIERS, a tablet: sw800dp-w800dp-h1280dp-mdpi) than the phone's of @Config: a
        // value is laid over the phone's (as with a leading +), so what it does not name stays.
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers("+" + it.removePrefix("+")) }
    }

    private fun top(): Activity = stack.last().get()

    /** The activity started for a result from [caller], which gets the result back when it finishes. */
    private class ForResult(val caller: Activity, val intent: Intent)

    private val forResult = HashMap<Activity, ForResult>()

    /** The toasts shown up to the last step. */
    private var toasts = 0

    /** The notifications and the stand-in server's mail printed up to the last step. */
    private val printedNotifications = HashSet<Notification>()
    private var printedMail = 0

    private fun launch(intent: Intent, caller: Activity? = null, request: Intent = intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // A new task root: the activities of the old task are finished, as Android does.
            endAll()
        } else if (stack.isNotEmpty()) {
            stack.last().pause().stop()
        }
        val controller = Robolectric.buildActivity(cls, intent)
        // Started for a result, it knows the activity that asked (as on a device: Facebook's login checks it).
        if (caller != null) shadowOf(controller.get()).setCallingActivity(caller.componentName)
        controller.setup()
        stack += controller
        if (caller != null) forResult[controller.get()] = ForResult(caller, request)
        settle()
    }

    /** Ends every activity, top first (a new task, or the app's process ended). */
    private fun endAll() {
        if (stack.isNotEmpty()) stack.last().pause().stop()
        stack.asReversed().forEach { it.get().finish(); end(it) }
        stack.clear()
    }

    /** Destroys a finished activity; the windows it leaves open (its dialogs) close with it, as Android closes them. */
    private fun end(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        controller.destroy()
        WindowManagerGlobal.getInstance().closeAll(activity.window.attributes.token, activity.javaClass.name, "Activity")
    }

    /**
     * Drives the main looper (and gives background threads time) so the screen settles: after a
     * second of the looper's clock, drawing a frame each tenth of it (a scroller, such as a pager's,
     * moves on as it is drawn), it waits until no work has reached the main thread for a while
     * (what the server answers on background threads arrives there, and is then laid out and drawn),
     * at most 15 s. As on a device,
     * frames come as the clock moves on (every 16 ms), and the clock moves on with the time waited,
     * so an animation that never ends (a spinner) draws its frames without holding the step.
     */
    private fun settle() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val looper = shadowOf(Looper.getMainLooper())
        repeat(10) {
            looper.idle()
            looper.idleFor(Duration.ofMillis(100))
            if (stack.isNotEmpty()) draw()
            Thread.sleep(10)
        }
        looper.idle()
        val deadline = System.currentTimeMillis() + 15_000
        var quietSince = System.currentTimeMillis()
        var drawn = true
        while (System.currentTimeMillis() - quietSince < 1_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            if (!looper.isIdle) {
                quietSince = System.currentTimeMillis()
                drawn = false
            }
            // A frame asked for (a view invalidated, as an animation does while it runs) is drawn when it comes, as on a device.
            val frameAsked = stack.isNotEmpty() && windows().any { it.viewRootImpl?.let { r -> ReflectionHelpers.getField<Boolean>(r, "mTraversalScheduled") } == true }
            looper.idleFor(Duration.ofMillis(20))
            // What came is laid out and drawn, as the next frame does on a device (a list makes its new rows as it is laid out).
            if ((!drawn || frameAsked) && stack.isNotEmpty()) {
                draw()
                drawn = true
            }
        }
    }

    /**
     * Follows activities that were started and drops finished ones (handing a result to the activity
     * that asked for it), until the screen settles, so the stack matches the screen. As on a device, the
     * app's screens go when it ends its process, and an alarm that has come due fires (what it starts
     * is followed too: AppRestarter's alarm after Log Out).
     */
    private fun follow() {
        repeat(50) {
            settle()
            var changed = false
            if (ShadowProcess.wasKilled(Process.myPid())) {
                println("(the app ended its process: its screens are gone)")
                ShadowProcess.clearKilledProcesses()
                endAll()
                changed = true
            }
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            for (alarm in alarms.scheduledAlarms) {
                val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                if (alarm.triggerAtMs <= if (rtc) System.currentTimeMillis() else SystemClock.elapsedRealtime()) {
                    alarms.fireAlarm(alarm)
                    changed = true
                }
            }
            // Screens asked to be made again (a theme change asks it of each open one), one at a time, each still open once.
            while (testing.QueuedRecreate.asked.isNotEmpty()) {
                val asked = testing.QueuedRecreate.asked.removeAt(0)
                stack.firstOrNull { it.get() === asked && !asked.isFinishing }?.let { relaunch(it); changed = true }
            }
            // Those started for a result, with the activity that started them (the top when they were asked for; one
            // just started may ask in turn, as Google's sign-in activity asks Play services).
            val pendingResults = ArrayList<Pair<Intent, Activity>>()
            fun askedForResults() {
                if (stack.isNotEmpty()) while (true) pendingResults += (shadowOf(top()).nextStartedActivityForResult ?: break).intent to top()
            }
            askedForResults()
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                val component = started.component
                    ?: app.packageManager.resolveActivity(started, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
                if (component == null || component.packageName != app.packageName && app.packageManager.resolveActivity(started, 0) == null) {
                    println("(started outside the app, not followed: $started)")
                    continue
                }
                val caller = pendingResults.firstOrNull { it.first.filterEquals(started) }?.second
                // The request as it was started (its result is matched to it), resolved to the activity that answers it.
                launch(Intent(started).setComponent(component), caller, started)
                askedForResults()
                changed = true
            }
            var popped = false
            while (stack.isNotEmpty() && top().isFinishing) {
                val finished = stack.removeAt(stack.size - 1)
                finished.pause().stop()
                deliverResult(finished.get())
                end(finished)
                popped = true
            }
            stack.removeAll { c -> c.get().isFinishing.also { if (it) { deliverResult(c.get()); end(c) } } }
            if (popped && stack.isNotEmpty()) stack.last().restart().resume()
            if (!changed && !popped) return
        }
        throw StartError("the app keeps starting and finishing activities")
    }

    /**
     * Makes the activity of [old] again, as a device relaunches one: its state is saved and it is destroyed, and a new
     * one of its class, with its intent and that state, takes its place in the device's configuration, back in the state
     * the old one was in (an activity under the top stays stopped).
     */
    private fun relaunch(old: ActivityController<out Activity>) {
        val index = stack.indexOf(old)
        val top = index == stack.size - 1
        val state = Bundle()
        if (top) old.pause().stop()
        old.saveInstanceState(state)
        end(old)
        val controller = Robolectric.buildActivity(old.get().javaClass, old.get().intent)
        controller.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible()
        if (!top) controller.pause().stop()
        stack[index] = controller
        forResult.remove(old.get())?.let { forResult[controller.get()] = it }
    }

    /** A finished activity's result goes back to the activity that started it for one, if it is still there. */
    private fun deliverResult(finished: Activity) {
        val request = forResult.remove(finished) ?: return
        if (stack.none { it.get() === request.caller }) return
        val shadow = shadowOf(finished)
        shadowOf(request.caller).receiveResult(request.intent, shadow.resultCode, shadow.resultIntent)
    }

    private fun perform(step: String) {
        val (kind, arg) = step.substringBefore(':') to step.substringAfter(':', "")
        println("\n> $step")
        when {
            step == "back" -> back()
            kind == "tap" && arg.length >= 2 && arg.startsWith('"') && arg.endsWith('"') -> locateText(arg.substring(1, arg.length - 1)).tap()
            kind == "text" -> locateText(arg).tap()
            kind == "tap" && arg.startsWith('@') -> tapAt(arg.substring(1))
            kind == "tap" -> locate("id '$arg'", { it.id == arg }).tap()
            kind == "swipe" && arg in listOf("left", "right", "up", "down") -> swipe(arg)
            kind == "scroll" -> locate("id or text '$arg'", { it.id == arg }, { it.text == arg }, { it.text?.contains(arg) == true })
            kind == "type" && '=' in arg -> {
                val key = arg.substringBefore('=')
                val field = locate("text field '$key'", { it.type != null && it.id == key }, { it.type != null && it.hint == key },
                    { it.type != null && it.hint?.contains(key) == true }, { it.type != null && it.text?.trim() == key.trim() })
                field.type!!(arg.substringAfter('='))
            }
            kind == "web" -> web(arg)
            kind == "open" -> open(arg)
            kind == "push" -> push(arg)
            kind == "notification" -> tapNotification(arg)
            else -> throw StartError("unknown step '$step' (steps: tap:<id>, tap:\"<text>\", tap:@<x>,<y>, text:<text>, type:<id, tag or label>=<text>, scroll:<id or text>, swipe:left|right|up|down, web:<field>=<value>&..., open:<link>, push:<key>=<value>&..., notification:<title or text>, back)")
        }
    }

    /**
     * A web page's form filled in and sent, as its browser sends it: [fields] (name=value&...) posted to the form's
     * action on the top screen's web view's page (else to the page); a redirect goes to the web view's client
     * (else the web view loads it), a page is shown in the web view and its text printed.
     */
    private fun web(fields: String) {
        // Robolectric's web view draws no page and takes no room, so it is looked for among all the windows' views.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = windows().asReversed().firstNotNullOfOrNull { find(it) } ?: throw StartError("no web view on screen")
        val page = shadowOf(web).lastLoadedUrl ?: throw StartError("the web view has loaded no page")
        val form = Regex("<form[^>]*\\saction=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(URL(page).readText())
        val action = form?.let { URI(page).resolve(it.groupValues[1].replace("&amp;", "&")).toString() } ?: page
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        val connection = URL(action).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        CookieManager.getInstance().getCookie(action)?.let { connection.setRequestProperty("Cookie", it) }
        connection.outputStream.use { out ->
            out.write(fields.split('&').joinToString("&") { enc(it.substringBefore('=')) + "=" + enc(it.substringAfter('=', "")) }.toByteArray())
        }
        val location = connection.getHeaderField("Location")
        if (location != null) {
            val to = URI(action).resolve(location).toString()
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(to)
                override fun isForMainFrame() = true
                override fun isRedirect() = true
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            println("(web) redirected to ${to.take(80)}…")
            if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, request) != true) web.loadUrl(to)
        } else {
            val html = (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.readText().orEmpty()
            println("(web) ${connection.responseCode}: " + html.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
            web.loadDataWithBaseURL(action, html, "text/html", "utf-8", action)
        }
    }

    /**
     * A link tapped in another app: a VIEW intent (browsable) to the app's exported activity whose manifest filter
     * takes it; where none does, nothing in the app opens.
     */
    private fun open(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.exported }
        if (target == null) println("(no activity of the app takes $link)") else app.startActivity(intent.setClassName(target.packageName, target.name))
    }

    /**
     * A push message as Play services delivers it: its data ([fields], key=value&..., each URL-encoded as in a
     * query) to the app's messaging service (the manifest's MESSAGING_EVENT service), made for it and ended after.
     */
    private fun push(fields: String) {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val info = app.packageManager.resolveService(event, 0)?.serviceInfo ?: throw StartError("the app declares no messaging service")
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<FirebaseMessagingService>, event).create()
        val data = fields.split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        service.get().onMessageReceived(RemoteMessage.Builder("${app.packageName}@fcm.googleapis.com").setData(data).build())
        service.destroy()
    }

    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it)?.toString() }

    /** A tap on a notification in the shade (by its title or text): its content intent is sent; an auto-cancel one goes. */
    private fun tapNotification(text: String) {
        val posted = notifications.activeNotifications.lastOrNull { text in it.notification.texts() }
            ?: throw StartError("no notification '$text' in the shade")
        posted.notification.contentIntent?.send()
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(posted.tag, posted.id)
    }

    private fun locateText(text: String) = locate("text '$text'", { it.text == text }, { it.text?.contains(text) == true })

    /**
     * The first item on screen that a test accepts (the tests in order); else, as a finger would, the lists
     * on screen are scrolled down, then up, a screen at a time until it shows.
     */
    private fun locate(what: String, vararg tests: (Item) -> Boolean): Item {
        fun find() = reachable().let { all -> tests.firstNotNullOfOrNull { test -> all.firstOrNull(test) } }
        find()?.let { return it }
        for (down in listOf(true, false)) {
            for (i in 0 until 100) {
                val scrolled = reachable().any { it.scroll?.invoke(down) == true }
                if (!scrolled) break
                settle()
                find()?.let { return it }
            }
        }
        throw StartError("no view with $what on screen, nor in a list scrolled to its ends")
    }

    /**
     * The windows that the top activity shows, bottom to top: its own, then those it opened (dialogs and
     * sheets, with its token) and those opened over one of them (popup menus and windows, Compose popups).
     */
    private fun windows(): List<View> {
        val decor = top().window.decorView
        val tokens = mutableSetOf(top().window.attributes.token, decor.windowToken)
        val out = arrayListOf(decor)
        for (root in WindowManagerGlobal.getInstance().windowViews) {
            val token = (root.layoutParams as? WindowManager.LayoutParams)?.token
            if (root !== decor && token != null && token in tokens && root.isAttachedToWindow) {
                out += root
                tokens += root.windowToken
            }
        }
        return out
    }

    private fun dialogOf(root: View) = ShadowDialog.getShownDialogs().firstOrNull { it.window?.decorView === root }

    /** Each window's visible views in drawing order, depth first, with Compose nodes under their view. */
    private fun items(all: List<View> = windows()): List<Item> = ArrayList<Item>().also { out ->
        for (root in all) {
            if (root === all[0]) {
                walk(root, 0, out)
            } else if (root.visibility == View.VISIBLE) {
                val kind = dialogOf(root)?.let { "dialog ${it.javaClass.simpleName}" } ?: "popup ${root.javaClass.simpleName}"
                out += Item(0, "($kind)", null, null, null) {}
                walk(root, 1, out)
            }
        }
    }

    /**
     * What a finger can reach, the top window first: a window that is modal (a dialog, a popup menu)
     * takes every tap, so the windows under it are out of reach.
     */
    private fun reachable(): List<Item> {
        val all = windows().filter { it.visibility == View.VISIBLE }
        val modal = all.indexOfLast { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL == 0 }
        return all.drop(maxOf(modal, 0)).asReversed().flatMap { items(listOf(it)) }
    }

    /**
     * A finger dragged across the middle of the top window, half its width or height in a tenth of a
     * second, towards [direction] (a swipe left turns a pager to its next page).
     */
    private fun swipe(direction: String) {
        val root = windows().last { it.visibility == View.VISIBLE }
        val (w, h) = root.width.toFloat() to root.height.toFloat()
        val (dx, dy) = when (direction) { "left" -> -w / 2 to 0f; "right" -> w / 2 to 0f; "up" -> 0f to -h / 2; else -> 0f to h / 2 }
        val (x, y) = w / 2 - dx / 2 to h / 2 - dy / 2
        val looper = shadowOf(Looper.getMainLooper())
        val down = SystemClock.uptimeMillis()
        for (i in 0..11) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = minOf(i, 10) / 10f
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            root.dispatchTouchEvent(event)
            event.recycle()
            if (i < 10) looper.idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * A finger's tap at [point] ("x,y" in dp from the screen's top left), given to the top window: the
     * view or Compose node under it gets the touch, as a label-less icon does on a device.
     */
    private fun tapAt(point: String) {
        val xy = point.split(',').mapNotNull { it.trim().toFloatOrNull() }
        if (xy.size != 2) throw StartError("tap:@<x>,<y> takes a point in dp, e.g. tap:@120,300")
        val root = windows().last { it.visibility == View.VISIBLE }
        val density = root.resources.displayMetrics.density
        val at = IntArray(2).also { root.getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[0] * density - at[0], xy[1] * density - at[1], 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Back, as the device's key gives it to the top window: a dialog's or a popup's closes it. */
    private fun back() {
        val root = windows().last { it.visibility == View.VISIBLE }
        val dialog = dialogOf(root)
        when {
            root === top().window.decorView -> top().onBackPressed()
            dialog != null -> dialog.onBackPressed()
            else -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
    }

    private fun walk(v: View, depth: Int, out: MutableList<Item>) {
        // Only what shows: a view scrolled out of its list, or on a pager's other page, is off the screen; one scaled to
        // nothing (a refresh circle shrunk away once its feed has loaded) draws nothing.
        if (v.visibility != View.VISIBLE || !v.getGlobalVisibleRect(Rect()) || v.scaleX == 0f || v.scaleY == 0f) return
        val id = if (v.id != View.NO_ID && v.id ushr 24 != 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val desc = v.contentDescription?.toString()?.takeIf { it.isNotEmpty() }
        val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        val hint = (v as? EditText)?.hint?.toString()?.takeIf { text == null && !it.isNullOrEmpty() }
        val label = buildString {
            append(v.javaClass.simpleName.ifEmpty { v.javaClass.name })
            if (id != null) append(" #").append(id)
            when {
                text != null -> append(" \"").append(text).append('"')
                hint != null -> append(" hint=\"").append(hint).append('"')
                desc != null -> append(" desc=\"").append(desc).append('"')
            }
        }
        out += Item(depth, label, id, text ?: desc, v) { tapView(v, label) }.apply {
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) scroll = { down ->
                val dy = if (down) v.height * 4 / 5 else -v.height * 4 / 5
                v.canScrollVertically(dy).also { if (it) if (v is AbsListView) v.scrollListBy(dy) else v.scrollBy(0, dy) }
            }
            if (v is EditText) {
                this.hint = v.hint?.toString()
                type = { v.requestFocus(); v.setText(it) }
            }
        }
        if (v is ViewRootForTest) {
            val shown = Rect().also { v.view.getGlobalVisibleRect(it) }
            runCatching { semantics(v.semanticsOwner.rootSemanticsNode, shown, depth + 1, out) }
                .onFailure { out += Item(depth + 1, "(Compose semantics not readable: $it)", null, null, null) {} }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1, out)
    }

    /**
     * A tap as a finger gives it: the innermost clickable view that holds [v] is clicked, or, for a row
     * of a list (an AdapterView's child), the list's item click for the row's position. A disabled view,
     * or one inside a disabled view, does nothing: the start command stops there.
     */
    private fun tapView(v: View, label: String) {
        if (generateSequence(v) { it.parent as? View }.any { !it.isEnabled }) throw StartError("'$label' is disabled: a tap does nothing")
        var child = v
        while (!child.isClickable) {
            val parent = child.parent as? View ?: break
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(child)
                if ((parent.adapter as? ListAdapter)?.isEnabled(position) == false) throw StartError("'$label' is a disabled row: a tap does nothing")
                parent.performItemClick(child, position, parent.getItemIdAtPosition(position))
                return
            }
            child = parent
        }
        (if (child.isClickable) child else v).performClick()
    }

    /** The Compose nodes on screen ([shown]: the part of their view that shows, in the window). */
    private fun semantics(node: SemanticsNode, shown: Rect, depth: Int, out: MutableList<Item>) {
        val b = node.boundsInWindow
        if (!Rect(shown).intersect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())) return
        val c = node.config
        // A text field's own text is its EditableText; its Text is its label and placeholder.
        val setText = c.getOrNull(SemanticsActions.SetText)?.action
        val editable = c.getOrNull(SemanticsProperties.EditableText)?.text
        val texts = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        val text = if (setText != null) editable?.takeIf { it.isNotEmpty() } else editable ?: texts
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        val tag = c.getOrNull(SemanticsProperties.TestTag)
        val clickable = SemanticsActions.OnClick in c
        val range = c.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
        val scrollBy = c.getOrNull(SemanticsActions.ScrollBy)?.action?.takeIf { range != null }
        var d = depth
        if (text != null || desc != null || tag != null || clickable || scrollBy != null || setText != null) {
            val label = buildString {
                val kind = if (setText != null) "TextField" else if (text != null) "Text" else "node"
                append("(compose) ").append(c.getOrNull(SemanticsProperties.Role)?.toString() ?: kind)
                if (tag != null) append(" #").append(tag)
                if (text != null) append(" \"").append(text).append('"') else if (desc != null) append(" desc=\"").append(desc).append('"')
                if (setText != null && texts != null) append(" label=\"").append(texts).append('"')
                if (clickable) append(" [clickable]")
            }
            out += Item(depth, label, tag, text ?: texts ?: desc, null) {
                var n: SemanticsNode? = node
                while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
                if (n != null && SemanticsProperties.Disabled in n.config) throw StartError("'$label' is disabled: a tap does nothing")
                n?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: throw StartError("'$label' is not clickable")
            }.apply {
                if (setText != null) {
                    hint = texts
                    type = { c.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke(); setText(AnnotatedString(it)) }
                }
                if (scrollBy != null) scroll = { down ->
                    (if (down) range!!.value() < range.maxValue() else range!!.value() > 0f).also {
                        if (it) scrollBy(0f, b.height * (if (down) 0.8f else -0.8f))
                    }
                }
            }
            d++
        }
        for (child in node.children) semantics(child, shown, d, out)
    }

    /** The screen as drawn: the activity, then each window over it where the window manager places it. */
    private fun draw(): Bitmap {
        val all = windows()
        val screen = Rect(0, 0, maxOf(all[0].width, 1), maxOf(all[0].height, 1))
        val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Drawn at this frame's time, as a device's frame draws (a view animation runs on that time, not on an earlier frame's).
        for (root in all) ReflectionHelpers.getField<Any?>(root, "mAttachInfo")?.let { ReflectionHelpers.setField(it, "mDrawingTime", SystemClock.uptimeMillis()) }
        all[0].draw(canvas)
        for (root in all.drop(1).filter { it.visibility == View.VISIBLE }) {
            val params = root.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val frame = Rect()
            Gravity.apply(params.gravity, root.width, root.height, screen, params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun show(n: Int, step: String) {
        if (stack.isEmpty()) {
            println("(no activity left: the app closed after '$step')")
            return
        }
        val activity = top()
        println("\n[step $n: $step] activity ${activity.javaClass.name}")
        for (item in items()) println("  ".repeat(item.depth + 1) + item.label)
        if (ShadowToast.shownToastCount() > toasts) println("  (toast) \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = ShadowToast.shownToastCount()
        for (posted in notifications.activeNotifications) {
            if (printedNotifications.add(posted.notification)) println("  (notification) " + posted.notification.texts().joinToString(" ") { "\"$it\"" })
        }
        devserver.DevServer.edit { it.mail.drop(printedMail) }.forEach { (to, text) -> println("  (mail) to $to: $text"); printedMail++ }
        val bitmap = draw()
        val file = File(outDir, "step-$n.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}

package start

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** A clear failure of the start command: StartApp prints its message alone, without a stack trace. */
class StartError(message: String) : RuntimeException(message)

/**
 * Not a test (surefire does not pick up this name): the body of the start command, run by StartApp.
 * Starts the manifest's launcher activity (Robolectric makes the manifest's Application), then runs the
 * steps from the system property start.steps, one a line, and after the start and each step prints the
 * top activity's views (and Compose semantics nodes) and saves target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The device's Google Play services, as the sign-in test has them (Robolectric's device has none),
// so the account screen offers Google sign-in here too.
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [app.signin.GoogleFacebookSignInTest.PlayServicesPresent::class])
class StartRun {
    /** One visible thing on the screen: a view, or a Compose semantics node. */
    private class Item(val depth: Int, val label: String, val id: String?, val text: String?, val view: View?, val tap: () -> Unit)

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
        // The install-time permission the app asks for, granted as a device grants it (Facebook's login checks it).
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        // The device's Samsung account app (a stand-in, stubs/com/osp/app/signin), signed in to Ruth's Samsung account.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.osp.app.signin"
            activities = arrayOf(ActivityInfo().apply { packageName = "com.osp.app.signin"; name = "com.osp.app.signin.AccountView" })
        })
        shadowOf(AccountManager.get(app)).addAccount(Account("ruth.calder@galaxy.example", "com.osp.app.signin"))
        // Another screen (START_QUALIFIERS, e.g. sw720dp for a tablet) than the phone's of @Config.
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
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

    private fun top(): Activity = stack.last().get()

    /** The activity started for a result from [caller], which gets the result back when it finishes. */
    private class ForResult(val caller: Activity, val intent: Intent)

    private val forResult = HashMap<Activity, ForResult>()

    private fun launch(intent: Intent, caller: Activity? = null, request: Intent = intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // A new task root: the activities of the old task are finished, as Android does.
            if (stack.isNotEmpty()) stack.last().pause().stop()
            stack.asReversed().forEach { it.get().finish(); it.destroy() }
            stack.clear()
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

    /**
     * Drives the main looper (and gives background threads time) so the screen settles: after a
     * second of the looper's clock, it waits until no work has reached the main thread for a while
     * (what the server answers on background threads arrives there), at most 15 s.
     */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(10) {
            looper.idle()
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        looper.idle()
        val deadline = System.currentTimeMillis() + 15_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 1_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            if (!looper.isIdle) {
                looper.idle()
                quietSince = System.currentTimeMillis()
            }
        }
    }

    /**
     * Follows activities that were started and drops finished ones (handing a result to the activity
     * that asked for it), until the screen settles, so the stack matches the screen.
     */
    private fun follow() {
        repeat(50) {
            settle()
            var changed = false
            // Those started for a result, with the activity that started them (the top when they were asked for).
            val pendingResults = ArrayList<Intent>()
            if (stack.isNotEmpty()) {
                while (true) pendingResults += (shadowOf(top()).nextStartedActivityForResult ?: break).intent
            }
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                val component = started.component
                    ?: app.packageManager.resolveActivity(started, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
                if (component == null || component.packageName != app.packageName && app.packageManager.resolveActivity(started, 0) == null) {
                    println("(started outside the app, not followed: $started)")
                    continue
                }
                val caller = if (stack.isNotEmpty() && pendingResults.any { it.filterEquals(started) }) top() else null
                // The request as it was started (its result is matched to it), resolved to the activity that answers it.
                launch(Intent(started).setComponent(component), caller, started)
                changed = true
            }
            var popped = false
            while (stack.isNotEmpty() && top().isFinishing) {
                val finished = stack.removeAt(stack.size - 1)
                finished.pause().stop()
                deliverResult(finished.get())
                finished.destroy()
                popped = true
            }
            stack.removeAll { c -> c.get().isFinishing.also { if (it) { deliverResult(c.get()); c.destroy() } } }
            if (popped && stack.isNotEmpty()) stack.last().restart().resume()
            if (!changed && !popped) return
        }
        throw StartError("the app keeps starting and finishing activities")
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
            step == "back" -> dialog()?.onBackPressed() ?: top().onBackPressed()
            kind == "tap" && arg.length >= 2 && arg.startsWith('"') && arg.endsWith('"') -> tapText(arg.substring(1, arg.length - 1))
            kind == "text" -> tapText(arg)
            kind == "tap" -> (items().firstOrNull { it.id == arg } ?: throw StartError("no visible view with id '$arg'")).tap()
            kind == "type" && '=' in arg -> {
                val id = arg.substringBefore('=')
                val edit = items().firstOrNull { it.id == id && it.view is EditText }?.view as EditText?
                    ?: throw StartError("no visible EditText with id '$id'")
                edit.requestFocus()
                edit.setText(arg.substringAfter('='))
            }
            else -> throw StartError("unknown step '$step' (steps: tap:<id>, tap:\"<text>\", text:<text>, type:<id>=<text>, back)")
        }
    }

    private fun tapText(text: String) {
        val all = items()
        val item = all.firstOrNull { it.text == text } ?: all.firstOrNull { it.text?.contains(text) == true }
            ?: throw StartError("no visible view with text '$text'")
        item.tap()
    }

    /** The top activity's visible views in drawing order, depth first, with Compose nodes under their view;
     *  then those of a dialog it shows. */
    private fun items(): List<Item> = ArrayList<Item>().also { out ->
        walk(top().window.decorView, 0, out)
        val dialog = dialog()
        if (dialog != null) {
            out += Item(0, "(dialog ${dialog.javaClass.simpleName})", null, null, null) {}
            walk(dialog.window!!.decorView, 1, out)
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.ownerActivity in listOf(null, top()) }

    private fun walk(v: View, depth: Int, out: MutableList<Item>) {
        if (v.visibility != View.VISIBLE) return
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
        out += Item(depth, label, id, text ?: desc, v) {
            var target: View? = v
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: v).performClick()
        }
        if (v is ViewRootForTest) {
            runCatching { semantics(v.semanticsOwner.rootSemanticsNode, depth + 1, out) }
                .onFailure { out += Item(depth + 1, "(Compose semantics not readable: $it)", null, null, null) {} }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1, out)
    }

    private fun semantics(node: SemanticsNode, depth: Int, out: MutableList<Item>) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.EditableText)?.text
            ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        val tag = c.getOrNull(SemanticsProperties.TestTag)
        val clickable = SemanticsActions.OnClick in c
        var d = depth
        if (text != null || desc != null || tag != null || clickable) {
            val label = buildString {
                append("(compose) ").append(c.getOrNull(SemanticsProperties.Role)?.toString() ?: if (text != null) "Text" else "node")
                if (tag != null) append(" #").append(tag)
                if (text != null) append(" \"").append(text).append('"') else if (desc != null) append(" desc=\"").append(desc).append('"')
                if (clickable) append(" [clickable]")
            }
            out += Item(depth, label, tag, text ?: desc, null) {
                var n: SemanticsNode? = node
                while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
                n?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: throw StartError("'$label' is not clickable")
            }
            d++
        }
        for (child in node.children) semantics(child, d, out)
    }

    private fun show(n: Int, step: String) {
        if (stack.isEmpty()) {
            println("(no activity left: the app closed after '$step')")
            return
        }
        val activity = top()
        println("\n[step $n: $step] activity ${activity.javaClass.name}")
        for (item in items()) println("  ".repeat(item.depth + 1) + item.label)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(outDir, "step-$n.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}

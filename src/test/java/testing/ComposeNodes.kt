package testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * What a Compose screen shows, read from its semantics the way a person reads the screen (texts,
 * content descriptions, what can be tapped), and waits for a condition on it. Two views of it:
 * one activity's windows, unmerged ([all], [texts], [clickable], [field]), or every window on
 * screen (the activity's, dialogs', popup menus'), merged so that a row reads as its texts
 * together ([nodes], [textOf], [click] by text, [setText]).
 */
object ComposeNodes {

    /** The semantics root of the Compose content in [activity]'s window (null before it is composed). */
    fun root(activity: Activity): SemanticsNode? = findRoot(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode

    private fun findRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    fun all(node: SemanticsNode?): List<SemanticsNode> = if (node == null) emptyList() else listOf(node) + node.children.flatMap { all(it) }

    /**
     * The nodes of [activity]'s Compose content and of the windows it opened over it (dialogs,
     * drop-down menus), in the order the windows were added.
     */
    fun all(activity: Activity): List<SemanticsNode> =
        windows(activity).flatMap { all(findRoot(it)?.semanticsOwner?.unmergedRootSemanticsNode) }

    /** The root views of the windows on screen, the shown dialogs' among them. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = synchronized(global) { (field.get(global) as List<View>).toList() }
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return (views + dialogs).distinct()
    }

    private fun windows(activity: Activity): List<View> {
        val own = windows().filter { it === activity.window.decorView || ownerOf(it.context) === activity }
        return if (activity.window.decorView in own) own else listOf(activity.window.decorView) + own
    }

    private fun ownerOf(context: android.content.Context?): android.content.Context? = when (context) {
        is Activity -> context
        is android.content.ContextWrapper -> ownerOf(context.baseContext)
        else -> context
    }

    private fun composeRoots(): List<ViewRootForTest> = windows().mapNotNull { findRoot(it) }

    /** The (merged) nodes of every window on screen. */
    fun nodes(): List<SemanticsNode> = composeRoots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /** The texts and content descriptions of [node] itself (of a merged node: its row's). */
    fun textOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions under [node]. */
    fun texts(node: SemanticsNode): List<String> = all(node).flatMap { textOf(it) }

    fun texts(activity: Activity): List<String> = all(activity).flatMap { textOf(it) }

    /** The texts and content descriptions of every window on screen. */
    fun texts(): List<String> = nodes().flatMap { textOf(it) }

    fun SemanticsNode.isClickable() = SemanticsActions.OnClick in config

    fun SemanticsNode.tap() {
        config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The innermost clickable node showing [text]. */
    fun clickable(activity: Activity, text: String): SemanticsNode? =
        all(activity).lastOrNull { it.isClickable() && text in texts(it) }

    /** The first text field (one that takes text). */
    fun field(activity: Activity): SemanticsNode? = all(activity).firstOrNull { SemanticsActions.SetText in it.config }

    /**
     * Runs the pending measure and layout of the Compose content of every window (as Compose's
     * test rule does before it reads the screen): rows a lazy list gets after it was first
     * measured are composed in such a pass.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun relayout() {
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    fun click(node: SemanticsNode) {
        node.tap()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the first clickable node of any window that reads [text]; [settle]: lets the screen run on after it. */
    fun click(text: String, settle: Boolean = true) {
        waitFor("something to tap reading \"$text\"") { nodes().any { it.isClickable() && text in textOf(it) } }
        nodes().first { it.isClickable() && text in textOf(it) }.tap()
        if (settle) settle()
    }

    fun type(node: SemanticsNode, text: String) {
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the [index]th text field on screen, and lets the screen run on after it. */
    fun setText(index: Int, text: String) {
        waitFor("text field $index") { nodes().count { SemanticsActions.SetText in it.config } > index }
        nodes().filter { SemanticsActions.SetText in it.config }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /**
     * Lets the main thread run with its clock on by [ms], measuring and placing what changed as
     * it goes (page changes are animated; with ShadowChoreographer paused a frame runs only as the
     * clock moves, so a screen showing an endless spinner still lets this end).
     */
    fun settle(ms: Long = 500) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            relayout()
            Thread.sleep(5)
        }
    }

    /**
     * Runs the main thread's work until [done] holds (the server answers on its own threads, the
     * screens recompose on the main thread), for as long as a loaded machine needs; [shown] goes
     * into the failure message.
     */
    fun waitFor(what: String = "", timeoutMs: Long = 30_000, shown: () -> Any? = { texts() }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The main thread's clock goes on as real time does (the screens' delays run out as
            // they would on a device), not only when a frame happens to be scheduled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            relayout()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; shown: ${shown()}")
            Thread.sleep(20)
        }
    }

    /**
     * Compose runs its recompositions and frames through one dispatcher for the process's main
     * thread ([AndroidUiDispatcher.Main]), which posts itself to the main looper once and then
     * waits for that message (a flag says it is posted). Robolectric empties the main looper
     * between two tests of one class (one JVM), dropping that message while the flag stays set:
     * from then on nothing of Compose runs on the main thread (the next test's screen shows what
     * it first composed and never redraws). Called before each test: the flags go back to what the
     * emptied looper holds, and the dispatcher posts itself anew for the work it still has queued.
     */
    fun resumeMainDispatcher() {
        val type = AndroidUiDispatcher::class.java
        fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        // Nothing of Compose has run in this JVM yet.
        if (!(field("Main\$delegate").get(null) as Lazy<*>).isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val queued = synchronized(field("lock").get(dispatcher)!!) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
            (field("toRunTrampolined").get(dispatcher) as Collection<*>).isNotEmpty() ||
                (field("toRunOnFrame").get(dispatcher) as Collection<*>).isNotEmpty()
        }
        if (queued) dispatcher.dispatch(EmptyCoroutineContext, Runnable { })
    }
}

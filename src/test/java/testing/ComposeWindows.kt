package testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The Compose nodes on screen, in every window (the activity's, dialogs', popup menus'), read and
 * tapped as a user would: by the text they show (merged nodes: a row reads as its texts together).
 * Unlike [ComposeNodes], it moves the main thread's clock on while waiting ([settle]), for screens
 * whose page changes are animated; with ShadowChoreographer paused a frame runs only as the clock
 * moves, so a screen showing an endless spinner still lets the wait end.
 */
object ComposeWindows {

    /** The windows' root views. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>).filterIsInstance<View>()
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return (views + dialogs).distinct()
    }

    private fun composeViews(): List<ViewRootForTest> {
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return windows().mapNotNull { find(it) }
    }

    /** Measures and places what changed (Compose does it when it draws, which nothing does here). */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun layOut() {
        composeViews().forEach { it.measureAndLayoutForTest() }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    fun nodes(): List<SemanticsNode> = composeViews().map { it.semanticsOwner.rootSemanticsNode }.flatMap { all(it) }

    fun textOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { textOf(it) }

    fun SemanticsNode.isClickable() = SemanticsActions.OnClick in config

    fun SemanticsNode.tap() {
        config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Taps the first clickable node that reads [text]; [settle]: lets the screen run on after it. */
    fun click(text: String, settle: Boolean = true) {
        waitFor { nodes().any { it.isClickable() && text in textOf(it) } }
        nodes().first { it.isClickable() && text in textOf(it) }.tap()
        if (settle) settle()
    }

    /** Types [text] into the [index]th text field on screen. */
    fun setText(index: Int, text: String) {
        waitFor { nodes().count { SemanticsActions.SetText in it.config } > index }
        nodes().filter { SemanticsActions.SetText in it.config }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Lets the main thread run, its clock on by [ms] (page changes are animated). */
    fun settle(ms: Long = 500) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            layOut()
            Thread.sleep(5)
        }
    }

    /**
     * Waits until [condition] holds (the server answers on other threads). [settle] false: runs
     * only what is due on the main thread, without moving its clock (no frame runs: a screen
     * showing an endless spinner would draw frames without end).
     */
    fun waitFor(settle: Boolean = true, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; on screen: ${texts()}" }
            if (settle) settle(50) else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        if (settle) settle()
    }
}

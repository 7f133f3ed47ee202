package testing

import android.app.Activity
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

/**
 * What a Compose screen shows, read from its semantics the way a person reads the screen (texts,
 * content descriptions, what can be tapped), and waits for a condition on it.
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

    private fun windows(activity: Activity): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = synchronized(global) { (field.get(global) as List<View>).toList() }
        val own = views.filter { it === activity.window.decorView || ownerOf(it.context) === activity }
        return if (activity.window.decorView in own) own else listOf(activity.window.decorView) + own
    }

    private fun ownerOf(context: android.content.Context?): android.content.Context? = when (context) {
        is Activity -> context
        is android.content.ContextWrapper -> ownerOf(context.baseContext)
        else -> context
    }

    /** The texts and content descriptions under [node]. */
    fun texts(node: SemanticsNode): List<String> = all(node).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun texts(activity: Activity): List<String> = all(activity).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The innermost clickable node showing [text]. */
    fun clickable(activity: Activity, text: String): SemanticsNode? =
        all(activity).lastOrNull { SemanticsActions.OnClick in it.config && text in texts(it) }

    /** The first text field (one that takes text). */
    fun field(activity: Activity): SemanticsNode? = all(activity).firstOrNull { SemanticsActions.SetText in it.config }

    /**
     * Runs the pending measure and layout of [activity]'s Compose content (as Compose's test rule
     * does before it reads the screen): rows a lazy list gets after it was first measured are
     * composed in such a pass.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun relayout(activity: Activity) {
        findRoot(activity.window.decorView)?.measureAndLayoutForTest()
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(node: SemanticsNode, text: String) {
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main thread's work until [done] holds (the server answers on its own threads, the
     * screens recompose on the main thread), for as long as a loaded machine needs.
     */
    fun waitFor(what: String = "", timeoutMs: Long = 30_000, shown: () -> Any? = { null }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; shown: ${shown()}")
            Thread.sleep(20)
        }
    }
}

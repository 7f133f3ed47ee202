package gallenex.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.flipboard.composeBridge.ComposeBridgeActivity
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Making a magazine in the Compose screen, opened the way the app opens it (the bridge activity
 * with the make-a-magazine intent): with no title the done button is off; with a title the
 * magazine is created on the stand-in server, joins the user's magazines, and the screen closes
 * with it as its result. A magazine renamed from its own screen's menu shows its new name there.
 */
@RunWith(RobolectricTestRunner::class)
class GalleNexScreenTest : DevServerTest() {

    @Test
    fun aMagazineMadeWithATitleIsOnTheServerAndAmongTheUsersMagazines() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.currentUser = User(TESSA)
        val intent = GalleNexScreen.buildIntent(app, false, "test", null)
        val activity = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        settle()

        // No title (or only spaces): the done button is off.
        val (title, description) = textFields(activity)
        title.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("   "))
        settle()
        assertFalse(isEnabled(doneButton(activity)))

        setText(activity, 0, "Night Sky Log")
        setText(activity, 1, "What I saw through the telescope.")
        assertTrue(isEnabled(doneButton(activity)))
        doneButton(activity).config[SemanticsActions.OnClick].action!!.invoke()
        idleUntil { activity.isFinishing }

        val stored = DevServer.edit { state -> state.magazines.values.single { it.get("title").asString == "Night Sky Log" } }
        assertEquals(TESSA, stored.get("ownerid").asString)
        assertEquals("What I saw through the telescope.", stored.get("description").asString)
        val made = FlipboardManager.instance.currentUser.magazines.single { it.title == "Night Sky Log" }
        assertEquals(stored.get("remoteid").asString, made.remoteid)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(made.remoteid, result.resultIntent.getStringExtra("magazine_id"))
        check(description.config.contains(SemanticsProperties.EditableText))
    }

    @Test
    fun aMagazineRenamedFromItsScreenShowsItsNewName() {
        val app = RuntimeEnvironment.getApplication()
        testing.Articles.signIn()
        FlipboardManager.instance.currentUser.refreshMagazines()
        idleUntil { FlipboardManager.instance.currentUser.magazines.isNotEmpty() }
        val screen = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, BACKYARD_NOTES, "test")).setup().get()
        val title = { screen.findViewById<TextView>(R.id.header_title).text.toString() }
        idleUntil { title() == "Backyard Notes" }

        // More > Edit magazine, as the screen's menu opens the editor.
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val edit = GalleNexScreen.buildEditIntent(screen, screen.section, magazine, UsageEvent.MethodEventData.overflow_menu, "layout")
        val editor = Robolectric.buildActivity(ComposeBridgeActivity::class.java, edit).setup().get()
        settle()
        setText(editor, 0, "Garden Notebook")
        doneButton(editor).config[SemanticsActions.OnClick].action!!.invoke()
        idleUntil { editor.isFinishing && title() == "Garden Notebook" }
        assertEquals("Garden Notebook", title())
    }

    private fun setText(activity: Activity, index: Int, text: String) {
        textFields(activity)[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    private fun root(activity: Activity): SemanticsNode {
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** The title's and the description's text fields, in that order. */
    private fun textFields(activity: Activity) =
        all(root(activity)).filter { SemanticsActions.SetText in it.config }

    /** The top bar's buttons are close, then done. */
    private fun doneButton(activity: Activity) =
        all(root(activity)).filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }[1]

    private fun isEnabled(node: SemanticsNode) = SemanticsProperties.Disabled !in node.config

    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private companion object {
        /** Tessa, a user of the stand-in server's data. */
        const val TESSA = "1001"
        const val BACKYARD_NOTES = "flipboard/magazine%2F5001"
    }
}

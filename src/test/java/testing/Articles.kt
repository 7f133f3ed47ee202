package testing

import ads.ActivityNavigator
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import testing.ComposeNodes.waitFor

/** The way a person reaches an item's article view against the stand-in server: from its section's screen. */
object Articles {

    /** Users of the server's data. */
    const val TESSA = "1001"
    const val OWEN = "1002"
    const val RUTH = "1003"
    const val GARDENING = "flipboard/topic%2Fgardening"

    /** [userid] becomes the current user; waits until the sync brought their account. */
    fun signIn(userid: String = TESSA) {
        FlipboardManager.instance.setUser(User(userid))
        waitFor("the user's accounts") { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
    }

    /**
     * Follows [sectionId], opens its section screen (which loads its items from the server) and
     * then [itemId] of it in the article view, as the app's navigator builds the intent.
     */
    fun open(itemId: String = "item-1", sectionId: String = GARDENING): DetailActivity {
        val app = RuntimeEnvironment.getApplication()
        ReturningUser.openSection(sectionId, itemId)
        return Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, itemId, sectionId, "test")).setup().get()
    }
}

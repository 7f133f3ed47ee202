package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.branch.BranchLaunchActivity
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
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
 * A new user who came from a referral link (a magazine shared by its owner) picks topics and is
 * offered to follow what was shared: a follow reaches the server with the user's sign-up, a skip
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class RecommendedFollowActivityTest : DevServerTest() {

    private val magazine = "flipboard/magazine%2F5001"

    /** The referral link as the app opens it (the manifest's deep-link entry). */
    private fun referral(): Intent {
        val link = Uri.parse("https://link.branch-stand-in.example/").buildUpon()
            .appendQueryParameter("remote_id", magazine)
            .appendQueryParameter("section_title", "Backyard Notes")
            .appendQueryParameter("from_user", "flipboard/user%2F1001")
            .appendQueryParameter("from_user_id", "1001")
            .appendQueryParameter("from_user_name", "Tessa Vale")
            .build()
        return Intent(Intent.ACTION_VIEW, link).setPackage(RuntimeEnvironment.getApplication().packageName)
            .addCategory(Intent.CATEGORY_BROWSABLE)
    }

    private fun topicTags(picker: TopicPickerActivity): List<TopicTagView> {
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).flatMap { row ->
            val rowView = list.getChildAt(row)
            if (rowView is board.TopicRowView) rowView.topicTagViews.filter { it.visibility == View.VISIBLE } else emptyList()
        }
    }

    /**
     * The link opens the app for a new user: cover, topic picker (the shared magazine first and
     * chosen, two topics more), Continue; returns the recommended-follow screen it opens and the
     * two topics chosen.
     */
    private fun openRecommendedFollow(): Pair<RecommendedFollowActivity, Set<String>> {
        val branch = Robolectric.buildActivity(BranchLaunchActivity::class.java, referral()).setup().get()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(branch).nextStartedActivity).setup().get()
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, shadowOf(cover).nextStartedActivity).setup().get()
        idleUntil { topicTags(picker).size >= 3 }
        val tags = topicTags(picker)
        assertEquals(magazine, (tags[0].tag as TopicInfo).remoteid)
        val chosen = tags.subList(1, 3).map { it.performClick(); (it.tag as TopicInfo).remoteid }.toSet()
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        val next = shadowOf(picker).nextStartedActivity
        assertEquals(RecommendedFollowActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(RecommendedFollowActivity::class.java, next).setup().get() to chosen
    }

    /** Signs up from the account screen [from] opened; returns what the server then holds as the user's sections. */
    private fun signUp(from: RecommendedFollowActivity): Set<String> {
        ReturningUser.signUp(from)
        val uid = FlipboardManager.instance.currentUser.uid
        fun followed() = DevServer.edit { it.follows[uid].orEmpty().toSet() }
        idleUntil { followed().size >= 2 }
        return followed()
    }

    @Test
    fun newUserFromAReferralFollowsTheSharedMagazine() {
        val (follow, chosen) = openRecommendedFollow()
        assertEquals("Tessa Vale", follow.findViewById<TextView>(R.id.recommended_follow_activity_name_view).text.toString())
        assertEquals(follow.getString(R.string.recommended_follow_proposition, "Tessa", "Backyard Notes"),
            follow.findViewById<TextView>(R.id.recommended_follow_activity_proposition_view).text.toString())

        follow.findViewById<View>(R.id.recommended_follow_activity_follow_button).performClick()

        val followed = signUp(follow)
        assertTrue(followed.containsAll(chosen))
        assertTrue(magazine in followed)
    }

    @Test
    fun skippingLeavesTheSharedMagazineOut() {
        val (follow, chosen) = openRecommendedFollow()

        follow.findViewById<View>(R.id.recommended_follow_activity_skip_view).performClick()

        val followed = signUp(follow)
        assertEquals(chosen, followed)
        assertFalse(magazine in followed)
    }
}

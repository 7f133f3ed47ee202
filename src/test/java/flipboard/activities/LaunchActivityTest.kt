package flipboard.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentManager
import app.launch.LaunchFlow
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.TopicInfo
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * A new user starts the app from its launcher (the manifest's MAIN/LAUNCHER intent) and reaches the
 * first-launch cover; from the cover's button the topic picker lists the server's topics and lets
 * the user continue only with enough of them chosen, its rows of topics as wide as the screen.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : DevServerTest() {

    /** The activity the manifest's launcher intent starts, and the screen it hands on to. */
    private fun startFromLauncher(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val launcherIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("the manifest names a launcher activity", launcherIntent)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcherIntent).setup().get()
        assertTrue(launch.isFinishing)
        return shadowOf(launch).nextStartedActivity
    }

    @Test
    fun newUserStartsAtTheFirstLaunchCover() {
        val next = startFromLauncher()
        assertEquals(FirstLaunchCoverActivity::class.java.name, next.component?.className)

        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, next).setup().get()
        val button = cover.findViewById<TextView>(R.id.first_launch_get_started_button)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(cover.getString(R.string.first_launch_get_started_button), button.text.toString())
    }

    /** The topic picker as the cover's button opens it, once it lists the server's topics. */
    private fun openPicker(): TopicPickerActivity {
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, startFromLauncher()).setup().get()
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val pickerIntent = shadowOf(cover).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, pickerIntent.component?.className)
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntent).setup().get()
        idleUntil { topicTags(picker).size >= 3 }
        return picker
    }

    /** The topic tags the picker's list shows. */
    private fun topicTags(picker: TopicPickerActivity): List<TopicTagView> {
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).flatMap { row ->
            val rowView = list.getChildAt(row)
            if (rowView is board.TopicRowView) rowView.topicTagViews.filter { it.visibility == View.VISIBLE } else emptyList()
        }
    }

    @Test
    fun topicPickerContinuesOnlyWithEnoughTopics() {
        val picker = openPicker()
        val shown = topicTags(picker)
        val serverTopics = DevServer.state.editorialTopicIds.size
        assertEquals(serverTopics, shown.size)

        val continueButton = picker.findViewById<TextView>(R.id.topic_picker_continue_button)
        assertFalse(continueButton.isEnabled)
        shown[0].performClick()
        shown[1].performClick()
        assertFalse(continueButton.isEnabled)
        assertEquals(picker.getString(R.string.choose_n_more_to_continue, 1), continueButton.text.toString())
        shown[2].performClick()
        assertTrue(continueButton.isEnabled)
        assertEquals(picker.getString(R.string.continue_button), continueButton.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a device measures it
    fun topicPickerRowsFitTheScreen() {
        val picker = openPicker()
        val screen = picker.resources.displayMetrics
        val root = picker.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, screen.widthPixels, screen.heightPixels)
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        val tags = (0 until list.childCount).mapNotNull { list.getChildAt(it) as? board.TopicRowView }
            .flatMap { row -> row.topicTagViews.filter { it.visibility == View.VISIBLE } }
        assertTrue(tags.size >= 4)
        // Each tag lies on the screen whole, as wide as its title.
        tags.forEach { tag ->
            val left = IntArray(2).also(tag::getLocationOnScreen)[0]
            val titleWidth = tag.paint.measureText(tag.text.toString()) + tag.paddingLeft + tag.paddingRight
            assertTrue("${tag.text}", left >= 0 && left + tag.width <= screen.widthPixels && tag.width >= titleWidth)
        }
    }

    @Test
    fun newUserSignsUpAndReachesHomeFollowingTheChosenTopics() {
        val picker = openPicker()
        val chosen = topicTags(picker).take(3).map { it.performClick(); (it.tag as TopicInfo).remoteid }.toSet()
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()

        ReturningUser.signUp(picker)

        val user = FlipboardManager.instance.currentUser
        assertTrue(user.isLoggedIn)
        assertEquals(chosen, user.sections.map { it.remoteId }.filter { it in chosen }.toSet())
        fun followed() = DevServer.edit { it.follows[user.uid].orEmpty().toSet() }
        idleUntil { followed().size >= chosen.size }
        assertEquals(chosen, followed())
    }

    /** A returning user opens the app from the launcher: home, as the launcher start opens it, with its launch prompts run. */
    private fun launchHome(): HomeCarouselActivity {
        ShadowDialog.reset()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, startFromLauncher()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun launchShowsTheUpdatedPrivacyPolicyThenTheEduOnceEach() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.markFirstLaunchDone()
        // A user who answered the consent prompt and allowed notifications on an earlier launch.
        ConsentManager.setConsentStatusRetrieved(false)
        // Never saw the policy (LaunchFlow keeps its stored value for the process, across tests).
        LaunchFlow.privacyPolicyLastSeenSeconds = 0L
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val config = AppSettings.getConfig()
        val before = config.privacyPolicyUpdatedTimestamp
        try {
            // The policy changed a minute ago, after this user's account was made.
            config.privacyPolicyUpdatedTimestamp = System.currentTimeMillis() / 1000 - 60
            val first = launchHome()
            val policy = shownDialog()
            val policyText = app.getString(R.string.privacy_policy_updated)
            assertEquals(policyText, policy!!.findViewById<TextView>(android.R.id.message).text.toString())
            policy.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(first).nextStartedActivity)

            // Seen: the next launch shows the launch edu instead; the one after, neither (a later prompt may show).
            val second = launchHome()
            assertNull(shownDialog())
            val edu = shadowOf(second).nextStartedActivity
            assertEquals(EduFullScreenActivity::class.java.name, edu?.component?.className)
            // The user leaves it with Back.
            Robolectric.buildActivity(EduFullScreenActivity::class.java, edu).setup().get().onBackPressedDispatcher.onBackPressed()
            val third = launchHome()
            assertNotEquals(policyText, shownDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
            assertNull(shadowOf(third).nextStartedActivity)
        } finally {
            config.privacyPolicyUpdatedTimestamp = before
        }
    }

    @Test
    fun firstRunSmartLinkMessageShowsOnTheCoverOnce() {
        FlipboardManager.instance.getPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
        fun cover() = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, startFromLauncher()).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
        assertNotNull(cover().supportFragmentManager.findFragmentByTag("smartlink_message"))
        assertNull(cover().supportFragmentManager.findFragmentByTag("smartlink_message"))
    }
}

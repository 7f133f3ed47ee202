package com.flipboard.branch

import android.content.Intent
import android.net.Uri
import flipboard.activities.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A Branch link naming a section opens the app through the manifest's deep-link entry, which
 * resolves the session and hands the section on to LaunchActivity.
 */
@RunWith(RobolectricTestRunner::class)
class BranchLaunchActivityTest {

    @Test
    fun branchLinkOpensItsSectionThroughLaunchActivity() {
        val app = RuntimeEnvironment.getApplication()
        val link = Uri.parse("https://link.branch-stand-in.example/?remote_id=flipboard%2Ftopic%252Fscience")
        val viewIntent = Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = app.packageManager.resolveActivity(viewIntent, 0)
        assertNotNull("the manifest routes the Branch link to an activity", resolved)
        val component = resolved!!.activityInfo
        assertEquals(BranchLaunchActivity::class.java.name, component.name)

        val activity = Robolectric.buildActivity(BranchLaunchActivity::class.java, viewIntent).setup().get()

        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/topic%2Fscience", next.getStringExtra(LaunchActivity.EXTRA_SECTION_ID_TO_OPEN))
    }
}

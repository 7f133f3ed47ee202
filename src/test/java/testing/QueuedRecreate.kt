package testing

import android.app.Activity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/**
 * The start command's device: Activity.recreate() asks for the activity to be made again, and the
 * runner relaunches it after what is running ends, one activity at a time, as a device does
 * (Robolectric's recreation runs each posted one inside the last one's, half made, and asks for its
 * window's focus before the window is attached: a theme change recreates every open screen at once).
 */
@Implements(Activity::class)
class QueuedRecreate : ShadowActivity() {
    @Implementation
    public override fun recreate() {
        asked += realActivity
    }

    companion object {
        /** The activities asked to be made again, in the order asked. */
        val asked = ArrayList<Activity>()
    }
}

package ads

import android.view.View
import flipboard.activities.FlipboardActivity
import util.DeviceInfo

/**
 * The cast throws if the context resolves to an activity of another type.
 */
fun View.getActivity(): FlipboardActivity {
    return DeviceInfo.findActivity(context) as FlipboardActivity
}

/** The activity that [view] is shown in, as [View.getActivity]. */
@JvmName("activityOf")
fun getActivity(view: View): FlipboardActivity = view.getActivity()

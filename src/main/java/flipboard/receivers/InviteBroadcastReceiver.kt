package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.toolbox.usage.UsageEvent

/**
 * Told which app the user picked in the share sheet of an invite (a topic shared with a friend):
 * the choice is reported as a share usage event with that app's package as its target.
 */
class InviteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen: ComponentName? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "invite")
            .set(UsageEvent.CommonEventData.target_id, chosen?.packageName)
            .submit()
    }
}

/*
 * A ViewModel for the first-launch screen that fetches referral parameters through branchProvider
 * and submits usage events on entry and exit. Both events use the branch_firstlaunch category, the
 * recommended_follow type and the "firstlaunch" nav_from value.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider
import flipboard.toolbox.usage.UsageEvent

class FirstLaunchViewModel(
    private val branchProvider: BranchProvider,
) : ViewModel() {
    /**
     * Delegates to getReferringParams for each call; nothing is cached here.
     */
    fun getBranchSession(context: Context) = branchProvider.getReferringParams(context)

    fun trackFirstLaunchEnter() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.branch_firstlaunch)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }

    fun trackFirstLaunchExit(success: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.branch_firstlaunch)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        // The boolean is sent as 1 for success and 0 otherwise.
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }
}

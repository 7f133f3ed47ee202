/*
 * Opens the explore screen, choosing the activity from the device form factor.
 */
package ads

import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager

/**
 * Helper class to launch the explore view.
 */
object ExploreLauncher {
    @JvmStatic
    fun openExplore(context: Context, targetContentGuideGroupId: String?, navFrom: String) {
        val experiment = FlipboardManager.instance
        // Phones open the home carousel aimed at the content guide group, which may be null. Other
        // devices open the tablet table of contents in explore mode.
        val intent = if (experiment.isPhone) {
            HomeCarouselActivity.createIntent(
                context,
                navFrom,
                HomeCarouselActivity.TargetAction.ContentGuideAction(targetContentGuideGroupId)
            )
        } else {
            // CLEAR_TOP brings an existing TabletTocActivity in the task forward and closes the
            // activities above it, instead of stacking another copy.
            TabletTocActivity.createIntent(
                context,
                navFrom,
                TabletTocActivity.OpenAction.OPEN_EXPLORE,
                targetContentGuideGroupId
            )
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }
}

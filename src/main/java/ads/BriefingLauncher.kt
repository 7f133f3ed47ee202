/*
 * Decides where to send a user who opens the briefing, opens a section link or shares an item.
 * Signed-in users stay inside this app. Anonymous users are handed to the installed
 * "flipboard.app" package, or to its Play Store listing when that package is missing. Each
 * hand-off outside this app (to that package or the store) is followed by an open_flipboard usage
 * event that records the chosen target and navFrom.
 */
package ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.isPackageInstalled

object BriefingLauncher {

    /**
     * The referrer is one query value made of the utm pairs joined by "&", so campaign "x" yields
     * "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x", which the Uri builder then
     * encodes. Because mapOf keeps insertion order, the pairs always appear in this order.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details").buildUpon().apply {
                appendQueryParameter("id", "flipboard.app")
                val parameters = mapOf(
                        "utm_source" to "briefing",
                        "utm_medium" to "briefing_plus",
                        "utm_campaign" to campaign)
                appendQueryParameter("referrer", parameters.map { (k, v) -> "$k=$v" }.joinToString("&"))
            }.build()
            // Pinning the package makes the details link resolve in the Play Store app rather than
            // in a browser.
            setPackage("com.android.vending")
            // These flags start the store in a fresh task and clear any existing task there, which
            // also lets a non-Activity context launch it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, campaign: String) {
        // Signed-in users get LaunchActivity in this app (target briefing). Anonymous users get
        // flipboard.app's launcher alias if it is installed, and otherwise the store listing for
        // the given campaign.
        val (intent, targetId) = if (!FlipboardManager.instance.currentUser.isAnonymous) {
            LaunchActivity.createIntent(context, navFrom) to UsageEvent.TargetId.briefing
        } else {
            if (context.packageManager.isPackageInstalled("flipboard.app")) {
                Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // This is an explicit component naming an activity alias inside the other
                    // package, so no intent filter is needed to reach it.
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                } to UsageEvent.TargetId.flipboard
            } else {
                buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store

            }
        }

        // The usage event is submitted only after startActivity returns. If the launch throws, no
        // event is recorded.
        context.startActivity(intent)
        submitOpenUsage(targetId, navFrom)
    }

    @JvmStatic
    fun openSectionLink(
            activity: Activity,
            sectionLink: ValidSectionLink,
            allowOpeningInBriefingAsAnonymous: Boolean,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            referringAd: Ad? = null,
            referringSection: Section? = null,
            campaign: String = "briefing_plus_unknown"
    ) {
        // Anonymous users take one of three routes: a deep link into flipboard.app, this app's own
        // section screen when the caller allows it, or the store listing.
        if (FlipboardManager.instance.currentUser.isAnonymous) {
            if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Only the remoteId travels in the deep link. The referring ad, referring
                    // section and nav ids are not passed on this route.
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    `package` = "flipboard.app"
                })

                submitOpenUsage(UsageEvent.TargetId.flipboard, navFrom)
            } else if (allowOpeningInBriefingAsAnonymous) {
                // allowOpeningInBriefingAsAnonymous matters only when flipboard.app is not
                // installed.
                openSectionInBriefing(sectionLink, referringAd, referringSection, activity, navFrom, navFromSectionId, navFromItemId)
            } else {
                activity.startActivity(buildPlayStoreIntent(campaign))
                submitOpenUsage(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            // Signed-in users always open the section here, and this route submits no
            // open_flipboard event.
            openSectionInBriefing(sectionLink, referringAd, referringSection, activity, navFrom, navFromSectionId, navFromItemId)
        }


    }

    /**
     * The trailing lambda adds the launched-from extra to the navigation intent that open builds.
     */
    private fun openSectionInBriefing(sectionLink: ValidSectionLink, referringAd: Ad?, referringSection: Section?, activity: Activity, navFrom: String, navFromSectionId: String?, navFromItemId: String?) {
        SectionLinkNavigator.create(sectionLink, referringAd, referringSection).open(
                activity,
                navFrom,
                navFromSectionId,
                navFromItemId
        ) {
            putExtra("extra_launched_from_samsung", true)
        }
        // The transition override is applied after the open call, so it affects the activity that
        // open just started.
        activity.overridePendingTransition(R.anim.slide_up, R.anim.nothing)
    }

    private fun submitOpenUsage(targetId: UsageEvent.TargetId, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.target_id, targetId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * Anonymous users send the item's sourceURL as plain text to flipboard.app's share alias, or
     * go to the store listing. Signed-in users get the in-app flip flow, which records no usage
     * event from this method.
     */
    fun shareItem(activity: FlipboardActivity, item: FeedItem, navFrom: String, campaign: String) {
        if (FlipboardManager.instance.currentUser.isAnonymous) {
            val (intent, targetId) = if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                    type = "text/plain"
                    setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                } to UsageEvent.TargetId.flipboard
            } else {
                buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store
            }

            activity.startActivity(intent)
            submitOpenUsage(targetId, navFrom)
        } else {
            SectionActions.openFlip(SectionNavParams(activity, null, navFrom), FlipInfo.ItemInfo(item))
        }
    }

}

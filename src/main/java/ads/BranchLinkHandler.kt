/*
 * Implements the Branch deep-link hooks. When a link is followed, openRemoteLink records the
 * link's navigation source and URL on the shared FlipboardManager, logs a usage event and fills
 * LaunchFlow fields. buildDeepLinkIntent turns referral properties into a localized share chooser
 * for topic invites. buildSectionIntent opens a section through LaunchActivity, using the same
 * "branch_deep_link" tag that openRemoteLink stores.
 */
package ads

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.flipboard.branch.BranchHelper
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import app.launch.LaunchFlow
import util.PendingIntentFlags
import model.BranchReferralProperties

object BranchLinkHandler : BranchHelper {
    /**
     * Branch handling is reported as enabled only while the first-launch preference holds.
     */
    override fun isEnabled(): Boolean =
        FlipboardManager.instance.isFirstLaunchPref

    override fun openRemoteLink(remoteId: String, referringLink: String) {
        val flipboardManager = FlipboardManager.instance
        with(flipboardManager) {
            // These values are stored on the shared manager, so the link's source and URL stay
            // available after this callback returns.
            pendingNavFrom = "branch_deep_link"
            pendingUrl = referringLink

            val deeplinkEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            deeplinkEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
            // The method field tells existing users from new users at the moment the link is
            // opened.
            deeplinkEvent.set(
                UsageEvent.CommonEventData.method,
                if (UserStatus.isExistingUser()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
            )
            deeplinkEvent.set(UsageEvent.CommonEventData.url, referringLink)
            deeplinkEvent.set(UsageEvent.CommonEventData.section_id, remoteId)
            deeplinkEvent.submit()

            LaunchFlow.deviceId = remoteId
            LaunchFlow.email = referringLink
        }
    }
    override fun buildDeepLinkIntent(context: Context, branchUrl: String, properties: BranchReferralProperties): Intent {
        val topic = properties.sectionTitle
        // Only the first space-separated word is used: "Ana Li" gives "Ana", a name without spaces
        // is used whole, and an empty name gives an empty string.
        val sender = properties.fromUserName.split(" ").first()
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.invite_friend_to_topic_body).format(
                    topic,
                    topic,
                    topic,
                    branchUrl
                )
            )
            putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.invite_friend_to_topic_subject).format(
                    sender,
                    topic
                )
            )
            type = "text/plain"
        }
        return when {
            // This is true from API 22 up, where the chooser can take an IntentSender, so the
            // broadcast to InviteBroadcastReceiver fires when the user picks a share target. Older
            // releases get a plain chooser.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                true
            } else {
                false
            } -> {
                val sentIntent = Intent(context, InviteBroadcastReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 100110, sentIntent,
                    PendingIntentFlags.of(
                        PendingIntent.FLAG_UPDATE_CURRENT, true
                    )
                )
                Intent.createChooser(shareIntent, null, pendingIntent.intentSender)
            }
            else ->
                Intent.createChooser(shareIntent, null)
        }
    }

    /**
     * The section id may be null and is passed on unchanged.
     */
    override fun buildSectionIntent(context: Context, sectionIdToOpen: String?): Intent {
        return LaunchActivity.createIntent(context, "branch_deep_link", sectionIdToOpen)
    }
}

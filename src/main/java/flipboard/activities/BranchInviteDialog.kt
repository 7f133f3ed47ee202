/*
 * Shows a one-time dialog offering to follow the topic and the inviting user carried by a referral
 * link's parameters, then logs the outcome as usage events. showDialog reads the parameters, skips
 * anything already followed, and lists only the remaining sections as pre-checked choices.
 * Checkbox changes update a shared title-to-checked map. The positive button copies that map into
 * local flags, and the dismiss listener passes them to submitFollowEvent. That method performs the
 * follows and submits the exit event. The class also serves as a SectionStore by exposing its
 * private maps and its source string.
 */
package flipboard.activities

import ads.SectionStore
import ads.setUpperCaseTitle
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import model.BranchReferralProperties
import com.flipboard.branch.BranchProvider
import dialogs.DialogBuilder
import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

class BranchInviteDialog(
    private val branchProvider: BranchProvider,
    private val flipboardManager: FlipboardManager
) : PageStateHolder(), SectionStore {
    /**
     * These overrides are getters, so each read returns the current private map declared below,
     * and writes through them change that same map.
     */
    override val sectionNames: MutableMap<Section, String?>
        get() = sectionTitles
    override val sectionEnabled: MutableMap<Section, Boolean?>
        get() = followStates
    override val sectionViews: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionStates

    /**
     * The store's id is whatever source was last assigned; it starts as "unknown".
     */
    override val sectionId: String
        get() = source
    override var isActive: Boolean = false

    var source = "unknown"
    private val followStates: MutableMap<Section, Boolean?> = mutableMapOf()
    private val sectionTitles: MutableMap<Section, String?> = mutableMapOf()
    private val sectionStates: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()

    /**
     * Runs from the dismiss listener, so it fires once however the dialog closes. Follows happen
     * only when the positive button was pressed. num_items counts the follows made (0 to 2) and is
     * set only in that case, while success is 1 or 0.
     */
    private fun submitFollowEvent(properties: BranchReferralProperties, positiveButtonClicked: Boolean, followTopic: Boolean, followUser: Boolean) {
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        exitEvent[UsageEvent.CommonEventData.type] = UserCommsType.DIALOG
        exitEvent[UsageEvent.CommonEventData.display_style] = UsageEvent.EventDataType.branch_deep_link
        exitEvent[UsageEvent.CommonEventData.success] = if (positiveButtonClicked) 1 else 0
        if (positiveButtonClicked) {
            var numItems = 0

            if (followTopic && positiveButtonClicked) {
                // The topic is looked up again by remoteId, and the inviter's id is recorded on
                // its feed section before following.
                val topic = flipboardManager.currentUser.getSectionById(properties.remoteId)
                topic.feedSection.fromUserId = properties.fromUserId
                flipboardManager.currentUser.followSection(topic, true, true, "branch_deep_link", null, null)
                ++numItems
            }

            if (followUser) {
                // The inviter's profile is marked as coming from an invite before it is followed.
                val profile = flipboardManager.currentUser.getSectionById(properties.fromUser)
                profile.feedSection.isFromInvite = true
                flipboardManager.currentUser.followSection(profile, true, true, "branch_deep_link", null, null)
                ++numItems
            }

            exitEvent[UsageEvent.CommonEventData.num_items] = numItems
        }
        exitEvent.submit()
    }

    fun showDialog(context: Context) {
        // With no referral parameters there is nothing to offer, so no dialog and no usage events
        // are produced.
        val properties = branchProvider.getReferringParams(context) ?: return
        // The "#" prefix makes the topic key differ from the user name, and the same string is
        // later used to read the checked state back.
        val topicTitle = "#" + properties.sectionTitle
        val userTitle = properties.fromUserName

        val followMap = mutableMapOf<String, Boolean>()
        val followName: String

        // Both lookups are made up front so the dialog lists only sections not yet followed. Each
        // one added to followMap starts checked.
        val topic = flipboardManager.currentUser.getSectionById(properties.remoteId)
        val profile = flipboardManager.currentUser.getSectionById(properties.fromUser)

        if (!topic.isFollowed) {
            followMap[topicTitle] = true

            // If both are unfollowed, the plural title gets the topic plus only the first
            // space-separated word of the user name, so a two-word name shows just its first word.
            followName = if (!profile.isFollowed) {
                followMap[userTitle] = true
                String.format(
                    context.getString(
                        R.string.branch_invite_dialog_title_multiple
                    ), topicTitle, userTitle.split(" ").first()
                )
            } else {
                String.format(
                    context.getString(
                        R.string.branch_invite_dialog_title_singular
                    ), topicTitle
                )
            }
        } else if (!profile.isFollowed) {
            // Only the user is offered here, so the singular title names the full user name.
            followMap[userTitle] = true

            followName = String.format(
                context.getString(
                    R.string.branch_invite_dialog_title_singular
                ), userTitle
            )
        } else {
            // We already follow both topic and user, no need for a dialog
            Logger.main.log("Tried to show a branch dialog when the user already followed both sections")
            // Returning here means no dialog and no enter event when nothing is left to follow.
            return
        }

        // The titles are fixed in map insertion order (topic first), so the click index `which`
        // maps back to the right key.
        val followTitles = followMap.keys.toTypedArray()
        var topicFollowed = false
        var userFollowed = false
        var followButtonClicked = false

        DialogBuilder(context).setUpperCaseTitle(followName)
            .setMultiChoiceItems(followTitles, followMap.values.toBooleanArray()) { dialog, which, isChecked ->
                followMap[followTitles[which]] = isChecked

                (dialog as? AlertDialog)?.let {
                    // The Follow button is enabled only while at least one choice is checked.
                    // Entries are only ever set, never removed, so unchecking everything disables
                    // it.
                    it.getButton(DialogInterface.BUTTON_POSITIVE)?.let { button ->
                        button.isEnabled = if (followMap.isEmpty()) {
                            false
                        } else followMap.any { entry -> entry.value }
                    }
                }
            }
            .setPositiveButton(R.string.social_button_follow) { _, _ ->
                topicFollowed = followMap[topicTitle] ?: false
                // A key that was never offered reads as false, so a section already followed is
                // never re-followed.
                userFollowed = followMap[userTitle] ?: false

                followButtonClicked = true
            }
            .setOnDismissListener {
                // When Follow is tapped, its handler runs before this listener, so the flags hold
                // the checked state. A cancel or "Not now" leaves all three flags false.
                submitFollowEvent(properties, followButtonClicked, topicFollowed, userFollowed)
            }
            .setNegativeButton(R.string.not_now_button, null)
            .show()

        // The enter event is submitted right after the dialog is shown, before the user acts. Its
        // matching exit event comes from the dismiss listener.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = UserCommsType.DIALOG
        event[UsageEvent.CommonEventData.display_style] = UsageEvent.EventDataType.branch_deep_link
        event.submit()
    }
}

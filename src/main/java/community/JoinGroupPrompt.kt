/*
 * Provides two ways into joining a community section. showJoinPrompt shows a confirm dialog whose
 * positive button opens the join bottom sheet. showJoinBottomSheet hosts a CommunityGroupJoinView
 * in a bottom sheet and gives the view a callback. That callback closes the sheet, marks the
 * section as a member, posts MemberChanged on the section event bus that CommunityJoinButton
 * listens to, and posts a CoreAction for the current user. Usage events record the prompt's
 * display and each of its button taps.
 */
package community

import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.fragment.app.DialogFragment
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R as AppResources
import flipboard.service.CoreAction
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionEvent
import flipboard.service.SectionActions
import flipboard.toolbox.usage.UsageEvent
import util.DeviceInfo

object JoinGroupPrompt {

    /**
     * The flag is set before MemberChanged is posted, so listeners such as CommunityJoinButton
     * read isMember as true when they repaint.
     */
    private fun dismissAndJoin(joinGroupBottomSheet: BottomSheetDialog, section: Section) {
        joinGroupBottomSheet.dismiss()
        section.meta.isMember = true
        Section.eventBus.post(SectionEvent.MemberChanged(section))
        SectionActions.post(CoreAction(FlipboardManager.instance.currentUser))
    }

    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        var alertDialogFragment = ErrorDialogBuilder()
        // The section title is filled into the prompt message.
        alertDialogFragment.setMessage(activity.resources.getString(AppResources.string.community_group_join_prompt_message, section.title))
        alertDialogFragment.setPositiveButton(AppResources.string.community_group_join_button_text)
        alertDialogFragment.setNegativeButton(AppResources.string.maybe_later)
        alertDialogFragment.setListener(object: AlertListener(){
            override fun onPositiveClick(dialog: DialogFragment) {
                // The sheet receives the fixed navFrom "join_group_prompt", while the caller's
                // navFrom is used only on this prompt's usage events.
                showJoinBottomSheet(alertDialogFragment.context as FlipboardActivity, section, "join_group_prompt")
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_join")
                usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
            }
        })
        // The display event is sent after show, once per call.
        alertDialogFragment.show(activity, "join_group_prompt")
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    fun showJoinBottomSheet(
            activity: FlipboardActivity,
            section: Section,
            navFrom: String
    ) {
        val joinGroupBottomSheet = BottomSheetDialog(activity)
        // Passes dismissAndJoin as the view's callback, capturing this sheet so the callback can
        // close it.
        var view = CommunityGroupJoinView(activity, section, navFrom,{dismissAndJoin(joinGroupBottomSheet, section)}).getView()
        joinGroupBottomSheet.setContentView(view)
        // Caps the sheet's height at DeviceInfo.maxSheetHeight before it is shown.
        joinGroupBottomSheet.behavior.maxHeight = DeviceInfo.maxSheetHeight
        joinGroupBottomSheet.show()
    }
}

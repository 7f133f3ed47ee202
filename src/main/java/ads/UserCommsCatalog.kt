/*
 * Defines the built-in user communication items and the images for their pages. buildUserComms
 * returns a map from id to UserCommsItem, where each key equals its item's id and all visible text
 * comes from string resources of the given context. Items chain through SEQUENCE actions whose
 * argument is another key: add_magazine_to_home leads to topic_added_to_home_check_it_out, then
 * topic_added_to_home_tip, then topic_added_personalize_tip. getPageDrawables supplies images that
 * match the pages of launch_group_magazines by position.
 */
package ads

import android.content.Context
import flipboard.core.R
import flipboard.gui.TooltipPopup
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * This object is visible only inside its module. When adding entries, keep each map key equal to
 * the item's id and make every SEQUENCE argument an existing key, because those arguments name
 * other entries of this same map.
 */
internal object UserCommsCatalog {
    /**
     * A new map is built on every call, so the strings follow the locale of the passed context at
     * that moment, and mapOf keeps the listed order. Every item that sets an orientation uses
     * vertical. Only the snackbar item sets delayMs, at 5000. The full-screen EDU item has no
     * title or body of its own: its three pages each repeat the item id and take a title and a
     * subtitle string. Every other item has null pages.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {
        return mapOf(
            "add_magazine_to_home" to UserCommsItem(
                id = "add_magazine_to_home",
                type = UserCommsType.DIALOG,
                title = context.getString(R.string.add_to_home_alert_title_format),
                bodyText = context.getString(R.string.add_to_home_alert_message),
                displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
                primaryButton = context.getString(R.string.action_sheet_add_to_home),
                primaryAction = UserCommsAction(
                    UserCommsActionType.SEQUENCE,
                    "topic_added_to_home_check_it_out"
                ),
                tertiaryButton = context.getString(R.string.not_now_button),
                pages = null
            ),

            "follow_tab_tip_id" to UserCommsItem(
                id = "follow_tab_tip_id",
                type = UserCommsType.TOOLTIP,
                title = context.getString(R.string.edu_follow_tab_tip),
                bodyText = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButton = null,
                tertiaryButton = null,
                primaryAction = null,
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL
            ),

            "launch_group_magazines" to UserCommsItem(
                id = "launch_group_magazines",
                type = UserCommsType.EDU,
                title = null,
                bodyText = null,
                displayType = UserCommsDisplayType.FULL_SCREEN,
                primaryButton = context.getString(R.string.get_started_button),
                tertiaryButton = null,
                primaryAction = null,
                pages = listOf(
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(R.string.edu_group_magazine_create_title),
                        null,
                        context.getString(R.string.edu_group_magazine_create_subtitle),
                        null,
                        null
                    ),
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(R.string.edu_group_magazine_invite_title),
                        null,
                        context.getString(R.string.edu_group_magazine_invite_subtitle),
                        null,
                        null
                    ),
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(R.string.edu_group_magazine_flip_title),
                        null,
                        context.getString(R.string.edu_group_magazine_flip_subtitle),
                        null,
                        null
                    )
                )
            ),

            "personalize_for_you" to UserCommsItem(
                id = "personalize_for_you",
                type = UserCommsType.TOOLTIP,
                title = context.getString(R.string.edu_personalize_for_you),
                bodyText = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButton = context.getString(R.string.hint_dismiss),
                primaryAction = UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
                tertiaryButton = context.getString(R.string.hint_dismiss),
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL
            ),

            "search_more_topics_tooltip" to UserCommsItem(
                id = "search_more_topics_tooltip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(R.string.hint_search_more_topics),
                bodyText = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButton = null,
                tertiaryButton = context.getString(R.string.hint_dismiss),
                primaryAction = null,
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL
            ),

            "topic_added_to_home_check_it_out" to UserCommsItem(
                id = "topic_added_to_home_check_it_out",
                type = UserCommsType.DIRECT_RESPONSE,
                title = context.getString(R.string.edu_topic_added_home_check_it_out_title),
                bodyText = null,
                displayType = UserCommsDisplayType.SNACKBAR,
                primaryButton = context.getString(R.string.edu_topic_added_home_check_it_out_action_button),
                tertiaryButton = null,
                primaryAction = UserCommsAction(
                    UserCommsActionType.SEQUENCE,
                    "topic_added_to_home_tip"
                ),
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL,
                delayMs = 5000
            ),

            "topic_added_to_home_tip" to UserCommsItem(
                id = "topic_added_to_home_tip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(R.string.edu_topic_added_topic_home_tip_title),
                bodyText = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButton = context.getString(R.string.hint_dismiss),
                primaryAction = UserCommsAction(
                    UserCommsActionType.SEQUENCE,
                    "topic_added_personalize_tip"
                ),
                tertiaryButton = context.getString(R.string.hint_dismiss),
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL
            ),

            "topic_added_personalize_tip" to UserCommsItem(
                id = "topic_added_personalize_tip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(R.string.edu_personalize_topic_tip_title),
                bodyText = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButton = null,
                tertiaryButton = context.getString(R.string.hint_dismiss),
                primaryAction = null,
                pages = null,
                orientation = TooltipPopup.Orientation.VERTICAL
            )
        )
    }

    /**
     * Returns drawable resource ids in page order, kept in step with the three pages of
     * launch_group_magazines. Any other id, including an unknown one, gives an empty list.
     */
    fun getPageDrawables(userCommId: String): List<Int> {
        // Example: "launch_group_magazines" gives page_one, page_two and page_three for pages 1 to
        // 3, while "follow_tab_tip_id" gives an empty list.
        return when (userCommId) {
            "launch_group_magazines" -> listOf(
                R.drawable.edu_group_magazine_page_one,
                R.drawable.edu_group_magazine_page_two,
                R.drawable.edu_group_magazine_page_three
            )
            else -> emptyList()
        }
    }
}

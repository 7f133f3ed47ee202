/*
 * An event holds an action, a category and an insertion-ordered data map keyed by CommonEventData
 * names; set returns the event so calls chain, and submit turns the action, the category and each
 * data pair into one JSON object written to Logcat under the tag "usage". The constructor is
 * private, so events come from the companion's create, whose second form presets nav_from. The
 * constant names of the nested enums are the exact strings that end up in that JSON, so renaming a
 * constant changes what is logged.
 */
package flipboard.toolbox.usage

import android.util.Log
import org.json.JSONObject

/**
 * One usage (analytics) event: an action in a category, with data set under [CommonEventData] keys.
 * [submit] hands it to the usage log.
 */
/**
 * [eventAction] and [eventCategory] may be changed before [submit], e.g. on an event made by a
 * factory with an item's common data.
 */
class UsageEvent private constructor(var eventAction: EventAction, var eventCategory: EventCategory) {

    /**
     * Insertion order is kept, so submit puts data pairs into the JSON in the order they were
     * first set; setting a key again replaces its value without moving it.
     */
    private val data = LinkedHashMap<String, Any?>()

    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // Enum values are stored by name, so set(method, MethodEventData.cover) keeps "cover" and
        // get later returns that String, not the enum; null is stored as a null entry, keeping the
        // key.
        data[key.name] = value?.let { if (it is Enum<*>) it.name else it }
        return this
    }

    /**
     * Returns null both for a key never set and for one set to null.
     */
    operator fun get(key: CommonEventData): Any? = data[key.name]

    /**
     * Writes the event to the usage log. [immediately] asks for it to be sent without batching.
     */
    @JvmOverloads
    fun submit(immediately: Boolean = false) {
        val json = JSONObject()
        json.put("action", eventAction.name)
        json.put("category", eventCategory.name)
        // Null values become JSONObject.NULL because org.json drops a key put with plain null;
        // this keeps such keys in the output.
        data.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        // immediately changes only the logged line, which gets " (now)" appended.
        Log.i(TAG, if (immediately) "$json (now)" else json.toString())
    }

    /**
     * Prints the map's own toString, not the JSON that submit writes.
     */
    override fun toString(): String = "UsageEvent($eventAction, $eventCategory, $data)"

    enum class EventAction {
        accept_contributor_invite, activated, associate_board, click, comment, create, display, display_error,
        display_item, edit, edit_home, end_of_feed, enter, exit, flip, join_group, leave_group, like,
        link_webenter, link_webview, login, open_flipboard, open_helpshift_chat, pagebox_display, reload, report,
        share, show_hidden_comment, social_card_view, social_flips, social_likes, tap, tap_action, tap_adds,
        tap_create, tap_edit, tap_fast_section_switcher, tap_followers, tap_likes, tap_magazines, tap_report, tap_storyboards, tap_view_on_web,
        unlike, unsubscribe, viewed, vote_comment
    }

    enum class EventCategory {
        alert, branch_firstlaunch, firstlaunch, general, item, magazine, personalize_for_you, profile, section,
        social, toc, user_comm
    }

    /**
     * The data keys of set and get; each constant's name is the key stored and written.
     */
    enum class CommonEventData {
        accept, ad_campaign, ad_group, display_style, grid_column_number, is_ad, is_tablet, item_id, item_type,
        magazine_category, magazine_id, magazine_name, magazine_settings, magazine_type, method, nav_from,
        nav_from_info, nav_from_page, nav_method, nav_position, num_items, number_items, page_num, partner_id, promoted, reader_mode,
        refer_url, section, section_id, service, success, tap_count, target_id, time_spent, tracker_token, type, url,
        view_count
    }

    enum class MethodEventData {
        anonymous_user, cover, displayed_favorites_full_alert, existing_user, favorites_full, fetch_topics,
        magazine_view, new_user, overflow_menu, personalize, unknown
    }

    enum class EventDataType {
        add_to_home, adjust_deep_link, branch_deep_link, category_selector, change_cover, clear_view_history,
        clear_view_history_confirmed, connect, delete, dialog, direct_response,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide, edit_privacy,
        following, gps_prompt_location_services, gps_prompt_soft, gps_prompt_system, gps_reprompt, home_tab,
        local_add_to_home_selector, local_category_selector, more_to_follow, personalize, pin_widget_to_home,
        private_mag, public_mag, reader_mode, recommended_follow, remove_from_home, report_ad,
        reset_data_and_settings, tooltip
    }

    enum class TargetId { briefing, email, flipboard, play_store, pull_down }

    enum class PrerollReason {
        dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap,
        incompatible_app_version, pre_roll_fetch_in_progress, show_ad
    }

    enum class ItemType { history_profile_tab_tooltip, history_tooltip, source, toxic_warning_dialog }

    enum class EventDataMethod { with_caption, without_caption }

    enum class DisplayStyle { snackbar }

    companion object {
        private const val TAG = "usage"

        /**
         * Starts with an empty data map.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action, category)

        /** An event of [action] in [category], from [navFrom] (its nav_from). */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory, navFrom: String?): UsageEvent =
            UsageEvent(action, category).set(CommonEventData.nav_from, navFrom)
    }
}

package flipboard.gui.section.item

import ads.ActivityNavigator
import android.content.Intent
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.EditProfileActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A pagebox that prompts the user (the feed's edu modules): create an account, connect a
 * service, find people to follow, or complete the profile, each with its message and a button
 * that opens the screen for it. The kind is the pagebox item's type hint, as the page hands it
 * over in [setPagebox].
 */
class PageboxSignupItemView(private val activity: FlipboardActivity) : PageItemView(activity), PagedItemView {
    init {
        LayoutInflater.from(activity).inflate(R.layout.item_pagebox_signup, this, true)
    }

    private val title: TextView = findViewById(R.id.item_pagebox_signup_title)
    private val message: TextView = findViewById(R.id.item_pagebox_signup_message)
    private val button: Button = findViewById(R.id.item_pagebox_signup_button)
    private var kind: String? = null

    /** The pagebox this page shows: its type hint says which prompt. */
    override fun setPagebox(pagebox: SidebarGroup?) {
        kind = pagebox?.pageboxHints?.type
        show(pagebox?.title)
    }

    override fun onBind(section: Section, item: FeedItem) {
        show(item.title)
    }

    private fun show(heading: String?) {
        val (defaultTitle, text, action) = when (kind) {
            "pageboxAddService" -> Triple(R.string.pagebox_add_service_title, R.string.pagebox_add_service_message, R.string.pagebox_add_service_button)
            "pageboxFindFriends" -> Triple(R.string.pagebox_find_friends_title, R.string.pagebox_find_friends_message, R.string.find_people_to_follow_button)
            "pageboxCompleteProfile" -> Triple(R.string.pagebox_complete_profile_title, R.string.pagebox_complete_profile_message, R.string.pagebox_complete_profile_button)
            else -> Triple(R.string.pagebox_create_account_title, R.string.pagebox_create_account_message, R.string.pagebox_create_account_button)
        }
        title.text = heading ?: activity.getString(defaultTitle)
        message.setText(text)
        button.setText(action)
        button.setOnClickListener { openPrompt() }
    }

    private fun openPrompt() {
        when (kind) {
            "pageboxAddService" -> activity.startActivity(
                GenericFragmentActivity.createIntent(activity, activity.getString(R.string.pagebox_add_service_button),
                    GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, NAV_FROM)
            )
            "pageboxFindFriends" -> ActivityNavigator.openFindPeople(activity, FlipboardManager.instance.currentUser.uid ?: "", NAV_FROM)
            "pageboxCompleteProfile" -> activity.startActivity(Intent(activity, EditProfileActivity::class.java))
            else -> activity.startActivity(
                Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(AccountLoginActivity.EXTRA_NAV_FROM, NAV_FROM)
                    .putExtra(AccountLoginActivity.EXTRA_START_WITH_SIGN_UP, true)
            )
        }
    }

    /** The button takes the tap. */
    override fun isSelectable(): Boolean = false

    private companion object {
        const val NAV_FROM = "pagebox"
    }
}

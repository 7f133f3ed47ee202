package com.flipboard.composeBridge

import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * Base of the app's Compose screens (the bridge activity that hosts a [BridgePresenter]): a
 * [FlipboardActivity] whose screen name, for usage events, is [getScreenName], and whose content
 * view is the window's content frame, where setContent puts the Compose view. The Compose screens'
 * view models come from the dependency graph's factory, as every screen's do (FlipboardActivity).
 */
abstract class ComposeBaseActivity : FlipboardActivity() {

    /** The screen's name in usage events. */
    abstract fun getScreenName(): String

    override fun getPageName(): String? = getScreenName()

    /** The window's content frame, which holds the screen's Compose view. */
    fun getContentView(): View = findViewById(android.R.id.content)
}

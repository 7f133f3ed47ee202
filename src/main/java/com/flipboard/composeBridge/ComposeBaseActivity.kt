package com.flipboard.composeBridge

import android.view.View
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity

/**
 * Base of the app's Compose screens (the bridge activity that hosts a [BridgePresenter]): a
 * [FlipboardActivity] whose screen name, for usage events, is [getScreenName], and whose content
 * view is the window's content frame, where setContent puts the Compose view. Its default view
 * model factory makes the Compose screens' view models (see [ComposeBridgeDependencies]).
 */
abstract class ComposeBaseActivity : FlipboardActivity() {

    /** The screen's name in usage events. */
    abstract fun getScreenName(): String

    override fun getPageName(): String? = getScreenName()

    /** The window's content frame, which holds the screen's Compose view. */
    fun getContentView(): View = findViewById(android.R.id.content)

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ComposeBridgeDependencies.viewModelFactory(application, super.defaultViewModelProviderFactory)
}

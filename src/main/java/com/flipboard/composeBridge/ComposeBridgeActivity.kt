/*
 * Hosts one Compose screen, chosen by a PresenterType carried in the launching intent.
 * createIntent writes the type's ordinal, and onCreate reads it back and asks the matching factory
 * for a BridgePresenter. If one is built, onCreate registers its lifecycle observer, plays its
 * entry animation and sets its content. finish plays the presenter's exit animation, and onDestroy
 * removes the observer.
 */
package com.flipboard.composeBridge

import util.RxUtils
import androidx.activity.compose.setContent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.commentary.CommentScreen
import app.di.ActivityComponent
import app.compose.flip.ItemFlipCompose
import gallenex.ui.GalleNexScreen
import customfeed.CustomFeedScreen
import customfeed.CustomFeedTuningPresenter
import flipboard.service.FlipboardManager
import javax.inject.Inject

open class ComposeBridgeActivity : ComposeBaseActivity() {

    companion object {

        private const val extra_presenter_type = "extra_presenter_type"

        fun createIntent(
            context: Context,
            presenterType: PresenterType
        ): Intent {
            return Intent(context, ComposeBridgeActivity::class.java).apply {
                writePresenterTypeExtra(presenterType)
            }
        }

        /**
         * A missing extra reads as -1, and an ordinal past the last entry also gives null from
         * getOrNull; both cases throw.
         */
        private fun readPresenterTypeExtra(intent: Intent) =
            PresenterType.entries.getOrNull(index = intent.getIntExtra(extra_presenter_type, -1))
                ?: throw IllegalArgumentException("Required value was null.")

        private fun Intent.writePresenterTypeExtra(value: PresenterType) {
            // Stores the enum position, so ItemFlip is written as 3; reordering PresenterType
            // changes what older intents decode to.
            putExtra(extra_presenter_type, value.ordinal)
        }
    }

    @Inject
    override lateinit var flipboardManager: FlipboardManager

    private lateinit var presenter: BridgePresenter
    private lateinit var presenterType: PresenterType

    protected open fun readPresenterType(intent: Intent) = readPresenterTypeExtra(intent = intent)
    /**
     * The enum name is lowercased, so CustomFeedsTuning gives compose_bridge_customfeedstuning;
     * presenterType is only set in onCreate.
     */
    override fun getScreenName() = "compose_bridge_${presenterType.name.lowercase()}"

    /**
     * The exit animation is set after super.finish so it applies to this closing. The check skips
     * it when no presenter was built, as when onCreate finishes because the factory returned null.
     */
    override fun finish() {
        super.finish()
        if (::presenter.isInitialized) {
            presenter.dismiss(
                activity = this,
                isTablet = flipboardManager.isTablet
            )
        }
    }

    /**
     * Injection runs before super.onCreate so that flipboardManager is ready for the animation and
     * finish calls below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as ActivityComponent).injectComposeBridgeActivity(this)
        super.onCreate(savedInstanceState)

        val intent = intent
        presenterType = readPresenterType(intent)
        // Each factory may return null. Only a non-null result is stored in the field, while the
        // local value decides whether the screen is shown or the activity finishes.
        val presenter = when (presenterType) {
            PresenterType.Commentary -> {
                CommentScreen.launcherCreate(activity = this, intent = intent)
            }
            PresenterType.ItemFlip -> {
                ItemFlipCompose.fromIntent(activity = this, intent = intent)
            }
            PresenterType.CustomFeedsTuning -> {
                CustomFeedTuningPresenter.fromIntent(activity = this, intent = intent)
            }
            PresenterType.MagazineCreateOrEdit -> {
                GalleNexScreen.createScreen(activity = this, intent = intent)
            }

            PresenterType.CustomFeeds -> {
                CustomFeedScreen.create(activity = this, intent = intent)
            }
        }?.also { this.presenter = it }

        presenter?.apply {
            getLifecycleObserver()?.let { lifecycle.addObserver(it) }
            animateIn(activity = this@ComposeBridgeActivity, isTablet = flipboardManager.isTablet)
            setContent { this@apply.Content() }

            // Insets are applied to the content view after setContent has filled it.
            if (usesContentInsets()) {
                val contentView = getContentView()

                RxUtils.applyContentInsets(this@ComposeBridgeActivity, contentView)
            }
        } ?: finish()
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) {
            // Guarded for the same reason as finish: the field stays unset when no presenter was
            // built.
            presenter.getLifecycleObserver()?.let { lifecycle.removeObserver(it) }
        }
        super.onDestroy()
    }
}

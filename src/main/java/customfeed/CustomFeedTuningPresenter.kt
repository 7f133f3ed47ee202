/*
 * Shows the custom feed tuning screen inside a bridge host activity, using an item and a section
 * carried in the launching intent. The companion object puts those extras into an intent for
 * start, and fromIntent reads them back. Content collects the view model's tuning state and filter
 * sources, loads the filters once, and passes the callbacks to the tuning UI. A system back press,
 * the back button and reaching Done each finish the host activity.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import com.flipboard.composeBridge.BridgePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.model.FeedItem
import flipboard.service.Section
import intents.IntentExtras

class CustomFeedTuningPresenter(
    private val activity: ComponentActivity,
    private val section: Section,
    private val item: FeedItem
) : BridgePresenter {

    /**
     * The view model is scoped to the host activity through viewModels, so it outlives
     * recompositions of this content and configuration changes.
     */
    private val viewModel: CustomFeedTuningViewModel by activity.viewModels()

    companion object {
        // Returns null unless both the item and the section extras are present, so callers must
        // handle a missing presenter.
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            val item = IntentExtras.getItem(intent)
            if (item == null) return null

            val section = IntentExtras.getSection(intent)
            if (section == null) return null

            return CustomFeedTuningPresenter(activity, section, item)
        }

        /**
         * Starts the custom feed tuning screen
         */
        fun start(
            context: Context,
            item: FeedItem,
            section: Section,
            navFrom: String
        ) {
            context.startActivity(createIntent(context, item, section, navFrom))
        }

        private fun createIntent(context: Context, item: FeedItem, section: Section, navFrom: String): Intent {
            // The item and section written here are exactly what fromIntent reads back when the
            // host builds this presenter.
            return ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                IntentExtras.putSection(this, section)
                IntentExtras.putItem(this, item)
                IntentExtras.putNavFrom(this, navFrom)
            }
        }
    }

    @Composable
    override fun Content() {
        val states = viewModel.tuningState.collectAsState()
        val feedSources by viewModel.filterSources.collectAsState()

        // The Unit key runs the load once when Content enters composition, not on every
        // recomposition; the reload callback repeats the same call on demand.
        LaunchedEffect(key1 = Unit) {
            viewModel.loadFilters(item, section)
        }

        showCustomFeedTuning(
            customFeedTuningUiState = states.value,
            filters = feedSources,
            onFilterSelected = viewModel::setFilterSelected,
            onReloadContentClicked = {viewModel.loadFilters(item, section)},
            onBackButtonClicked = { finishHost() },
            onDoneClicked = viewModel::onDoneClicked
        )

        // The host closes as soon as the tuning state reads Done (the change is stored). The Unit
        // key starts finishHost once while this branch stays composed.
        if (states.value == TuningState.Done) {
            LaunchedEffect(Unit) {
                finishHost()
            }
        }

        BackHandler {
            finishHost()
        }
    }

    /**
     * No lifecycle work is needed here, so an empty observer satisfies the bridge contract.
     */
    override fun getLifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {}
    }

    private fun finishHost() {
        activity.finish()
    }
}

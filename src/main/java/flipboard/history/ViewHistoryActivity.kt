/*
 * Hosts the view history screen and hands its work to a presenter. onCreate builds the presenter
 * from the history section, the activity-scoped view model and the navigation source extra, which
 * falls back to "unknown". It then sets the presenter's content view and activates it. Resume and
 * pause switch the presenter on and off, destroy releases it, and the presenter may consume back
 * presses first.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 *  Screen that lists the view history.
 */
class ViewHistoryActivity : FlipboardActivity() {

    /**
     * The view model is fetched on first use through a provider scoped to this activity.
     */
    private val viewModelLazy = lazy(ViewModelInitializer(this))
    private val viewModel by viewModelLazy

    private lateinit var presenter: ViewHistoryPresenter

    fun provideViewModel() = viewModel

    override fun getPageName() = "view_history"

    override fun onBackPressed() {
        if (!presenter.handleBackPress()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        presenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)

        applyWindowFlags(true)
        setContentView(presenter.getContentView())
        presenter.onCreate(savedInstanceState)
        presenter.setActive(true, true)
    }

    override fun onPause() {
        super.onPause()
        presenter.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setActive(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    companion object {

        fun start(context: Context, navFrom: String) {
            Intent(context, ViewHistoryActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
            }.also { context.startActivity(it) }
        }
    }
}

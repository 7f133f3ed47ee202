package flipboard.activities

import androidx.lifecycle.ViewModelProvider
import app.di.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import viewmodelfactory.DefaultViewModelFactories

/**
 * Fragment base that tells its subclass each time it comes into view: on resume while shown, and
 * when a hidden fragment is shown again. It holds its component of the app's dependency graph
 * (built from its activity's), and its view models come from the graph's factory where the graph
 * makes them.
 */
open class BaseFragment : LifecycleFragment(), GeneratedComponentManager<Any> {

    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    /**
     * Called when the fragment comes into view. [isResuming] is true when it comes from onResume,
     * false when a hidden fragment is shown again.
     */
    open fun onFragmentResume(isResuming: Boolean) {
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment is not in view; it gets the call when it is shown.
        if (!isHidden) {
            onFragmentResume(true)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) {
            onFragmentResume(false)
        }
    }
}

/*
 * Exposes a process-wide list of view attach listeners, read fresh on each access from a
 * ViewListenerState that is created only once.
 */
package app.view.lifecycle

import app.view.listeners.ViewListenerState

object ViewListenerRegistry {
    /**
     * NONE mode takes no lock, so the first access must not race across threads.
     */
    private val stateLazy = lazy(mode = LazyThreadSafetyMode.NONE, initializer = DefaultRegistryFactory)

    @JvmStatic
    val viewListeners: List<ViewAttachListener>
        get() = state.listeners()

    private val state: ViewListenerState
        get() = stateLazy.value

    /**
     * Creates the [ViewListenerState] the first time it is needed.
     */
    private object DefaultRegistryFactory : () -> ViewListenerState {
        override fun invoke(): ViewListenerState = ViewListenerState.ViewListenerStateFactory.create()
    }
}

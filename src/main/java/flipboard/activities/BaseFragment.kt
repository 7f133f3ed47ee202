package flipboard.activities

/**
 * Fragment base that tells its subclass each time it comes into view: on resume while shown, and
 * when a hidden fragment is shown again.
 */
open class BaseFragment : LifecycleFragment() {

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

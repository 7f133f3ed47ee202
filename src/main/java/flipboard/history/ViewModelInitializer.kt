/*
 * A factory for lazy that returns the ViewHistoryViewModel scoped to the given activity, the same
 * instance on every call.
 */
package flipboard.history

import data.ViewHistoryViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 *  Initializes ViewHistoryViewModel in an activity.
 */
class ViewModelInitializer(private val activity: FragmentActivity) : () -> ViewHistoryViewModel {

    override fun invoke() = ViewModelProvider(activity).get(ViewHistoryViewModel::class.java)
}

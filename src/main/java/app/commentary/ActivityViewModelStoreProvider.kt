/*
 * Returns the activity's ViewModelStore whenever invoked, so ViewModels are scoped to that
 * activity.
 */
package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

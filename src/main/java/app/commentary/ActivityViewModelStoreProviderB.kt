/*
 * Each call hands back the activity's ViewModelStore, tying created ViewModels to that activity.
 */
package app.commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProviderB(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

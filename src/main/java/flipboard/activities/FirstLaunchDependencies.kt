package flipboard.activities

import ads.BranchLinkHandler
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.di.BranchHelperFactory
import app.di.BranchProviderFactory
import com.flipboard.branch.BranchProvider
import prefs.DefaultPreferencesFactory

/**
 * What the first-launch screens are given while no dependency graph injects them: the one Branch
 * provider of the process (made by the graph's own factories, from the app's Branch helper and
 * default preferences) and a factory of their view models made with it.
 */
object FirstLaunchDependencies {

    @Volatile
    private var branchProvider: BranchProvider? = null

    @JvmStatic
    fun branchProvider(application: Application): BranchProvider =
        branchProvider ?: synchronized(this) {
            branchProvider ?: BranchProviderFactory.provideBranchProvider(
                BranchHelperFactory(), BranchLinkHandler, DefaultPreferencesFactory.provideDefaultPreferences(application)
            ).also { branchProvider = it }
        }

    /** Makes the first-launch view models (Branch, first launch, topic picker) with [branchProvider]. */
    @JvmStatic
    fun viewModelFactory(branchProvider: BranchProvider): ViewModelProvider.Factory = viewModelFactory {
        initializer { BranchViewModel(branchProvider) }
        initializer { FirstLaunchViewModel(branchProvider) }
        initializer { TopicPickerActivity.TopicPickerViewModel(branchProvider) }
    }
}

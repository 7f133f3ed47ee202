/*
 * Records a visited web domain from an activity that Hilt does not inject, by fetching
 * WebdomainRepository through an entry point on the singleton component.
 */
package customfeed

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.flipboard.customFeed.WebdomainRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.launch

class WebdomainHelper {
    companion object{
        /**
         * A null domain does nothing; otherwise the repository call runs in the activity's
         * lifecycleScope, so it is cancelled if the activity is destroyed first.
         */
        fun addEvent(activity: AppCompatActivity, sourceDomain : String?) {
            sourceDomain?.let {
                activity.lifecycleScope.launch {
                    EntryPointAccessors.fromApplication(
                        activity.applicationContext,
                        WebdomainRepositoryProvider::class.java
                    ).getRepository().addDomain(sourceDomain);
                }
            }
        }
    }

    /**
     * Declares what Hilt must expose from the singleton component so EntryPointAccessors can
     * return the repository.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WebdomainRepositoryProvider {
        fun getRepository(): WebdomainRepository
    }

}

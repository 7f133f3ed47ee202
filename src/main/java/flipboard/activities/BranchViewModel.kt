/*
 * Exposes whether the app was first launched through Branch, read from the BranchProvider on each
 * access.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider

class BranchViewModel(private val branchProvider: BranchProvider) : ViewModel() {
    val isBranchFirstLaunch get() = branchProvider.isFirstLaunchViaBranch()
}

/*
 * Assigns the supplied BranchProvider directly to FirstLaunchCoverActivity's branchProvider field;
 * the class keeps no state and only offers this static setter.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

/**
 * Sets the injected fields of FirstLaunchCoverActivity.
 */
public final class FirstLaunchCoverActivityInjector {
    private FirstLaunchCoverActivityInjector() {
    }

    public static void injectBranchProvider(FirstLaunchCoverActivity instance, BranchProvider branchProvider) {
        instance.branchProvider = branchProvider;
    }
}

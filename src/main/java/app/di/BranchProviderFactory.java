package app.di;

import android.content.SharedPreferences;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchProvider;

/**
 * The app's Branch provider, chosen by the module (BranchHelperFactory) from the configured
 * minimum app version.
 */
public final class BranchProviderFactory {
    private BranchProviderFactory() {
    }

    public static BranchProvider provideBranchProvider(BranchHelperFactory module, BranchHelper branchHelper,
            SharedPreferences defaultPreferences) {
        return module.createBranchHelper(branchHelper, defaultPreferences);
    }
}

package app.di;

import com.flipboard.branch.BranchHelper;

/**
 * The app's Branch helper (the link handler), which the Branch provider is given.
 */
public final class BranchManagerFactory {
    private BranchManagerFactory() {
    }

    public static BranchHelper provideBranchManager() {
        return AppModule.INSTANCE.provideBranchManager();
    }
}

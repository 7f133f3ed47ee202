package flipboard.activities;

/**
 * Puts BranchViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class BranchViewModelKeyModule {
    private BranchViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

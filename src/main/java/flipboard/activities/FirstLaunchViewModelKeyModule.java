package flipboard.activities;

/**
 * Puts FirstLaunchViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class FirstLaunchViewModelKeyModule {
    private FirstLaunchViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

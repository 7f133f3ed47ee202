package customfeed;

/**
 * Puts CustomFeedViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class CustomFeedViewModelKeyModule {
    private CustomFeedViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

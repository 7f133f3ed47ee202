package customfeed;

/**
 * Puts CustomFeedTuningViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class CustomFeedTuningViewModelKeyModule {
    private CustomFeedTuningViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

package app.commentary;

/**
 * Puts FlipsCommentaryViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class FlipsCommentaryViewModelKeyModule {
    private FlipsCommentaryViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

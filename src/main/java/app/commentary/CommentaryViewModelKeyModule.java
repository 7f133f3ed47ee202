package app.commentary;

/**
 * Puts CommentaryViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class CommentaryViewModelKeyModule {
    private CommentaryViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

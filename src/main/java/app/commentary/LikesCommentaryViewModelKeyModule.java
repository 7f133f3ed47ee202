package app.commentary;

/**
 * Puts LikesCommentaryViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class LikesCommentaryViewModelKeyModule {
    private LikesCommentaryViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

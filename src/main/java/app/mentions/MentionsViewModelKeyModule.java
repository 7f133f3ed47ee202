package app.mentions;

/**
 * Puts MentionsViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class MentionsViewModelKeyModule {
    private MentionsViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

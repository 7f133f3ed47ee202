package activitypub;

/**
 * Puts ActivityPubLoginViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class ActivityPubLoginViewModelKeyModule {
    private ActivityPubLoginViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

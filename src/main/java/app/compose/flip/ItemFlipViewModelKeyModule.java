package app.compose.flip;

/**
 * Puts ItemFlipViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class ItemFlipViewModelKeyModule {
    private ItemFlipViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

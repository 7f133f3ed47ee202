package gallenex.ui;

/**
 * Puts GalleNexViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class GalleNexViewModelKeyModule {
    private GalleNexViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

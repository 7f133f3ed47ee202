package flipboard.gui;

/**
 * Puts MagazineScreenStates among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class MagazineScreenStatesKeyModule {
    private MagazineScreenStatesKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

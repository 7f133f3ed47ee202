package app.compose.flip;

/**
 * Puts MagazinePickerViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class MagazinePickerViewModelKeyModule {
    private MagazinePickerViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

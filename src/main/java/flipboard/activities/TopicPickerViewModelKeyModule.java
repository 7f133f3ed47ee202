package flipboard.activities;

/**
 * Puts TopicPickerViewModel among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class TopicPickerViewModelKeyModule {
    private TopicPickerViewModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}

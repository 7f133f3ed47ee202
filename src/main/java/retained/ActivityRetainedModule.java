package retained;

import androidx.lifecycle.SavedStateHandle;

/**
 * What an activity-retained component is built with: the saved state of the activity it is
 * retained for, read from the activity's creation extras when the component was created (null
 * when the activity's view model store could not give one).
 */
public final class ActivityRetainedModule {
    private final SavedStateHandle savedStateHandle;

    public ActivityRetainedModule(SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
    }

    public SavedStateHandle getSavedStateHandle() {
        return savedStateHandle;
    }
}

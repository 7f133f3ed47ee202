package retained;

import androidx.lifecycle.SavedStateHandle;

import kotlin.jvm.functions.Function0;

/**
 * What an activity-retained component is built with: the saved state of the activity it is
 * retained for, made from the activity's creation extras on first use (the component is built
 * when the activity injects itself, before its saved state is restored).
 */
public final class ActivityRetainedModule {
    private final Function0<SavedStateHandle> savedStateHandleFactory;

    private SavedStateHandle savedStateHandle;

    public ActivityRetainedModule(Function0<SavedStateHandle> savedStateHandleFactory) {
        this.savedStateHandleFactory = savedStateHandleFactory;
    }

    public SavedStateHandle getSavedStateHandle() {
        if (savedStateHandle == null) {
            savedStateHandle = savedStateHandleFactory.invoke();
        }
        return savedStateHandle;
    }
}

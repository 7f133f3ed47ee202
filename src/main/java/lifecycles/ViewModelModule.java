package lifecycles;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl;
import dagger.hilt.android.lifecycle.RetainedLifecycle;

/**
 * The lifecycle of one view model, given to the view model component that creates it. Listeners
 * added here run on the main thread when the view model is cleared ({@link #dispatchOnCleared}).
 */
public final class ViewModelModule implements ViewModelLifecycle {
    private final RetainedLifecycleImpl lifecycle = new RetainedLifecycleImpl();

    @Override
    public void addOnClearedListener(RetainedLifecycle.OnClearedListener listener) {
        lifecycle.addOnClearedListener(listener);
    }

    @Override
    public void removeOnClearedListener(RetainedLifecycle.OnClearedListener listener) {
        lifecycle.removeOnClearedListener(listener);
    }

    /**
     * Called once, when the view model is cleared.
     */
    public void dispatchOnCleared() {
        lifecycle.dispatchOnCleared();
    }
}

package retained;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl;

/**
 * The lifecycle of one activity-retained component: its listeners run when the activity's view
 * model store is cleared, that is when the activity finishes for good.
 */
public final class ActivityRetainedLifecycleFactory {
    private ActivityRetainedLifecycleFactory() {
    }

    public static ActivityRetainedLifecycle provideActivityRetainedLifecycle() {
        return new RetainedLifecycleImpl();
    }
}

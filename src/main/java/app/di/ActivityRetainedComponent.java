package app.di;

import components.ActivityComponentBuilder;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component kept for an activity across configuration changes. It builds the component of
 * each activity instance, and its lifecycle ends when the activity finishes.
 */
public abstract class ActivityRetainedComponent
        implements dagger.hilt.android.components.ActivityRetainedComponent, GeneratedComponent {

    public abstract ActivityComponentBuilder activityComponentBuilder();

    public abstract ActivityRetainedLifecycle getActivityRetainedLifecycle();
}

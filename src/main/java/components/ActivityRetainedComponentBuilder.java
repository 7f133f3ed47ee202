package components;

import app.di.ActivityRetainedComponent;
import retained.ActivityRetainedModule;

/**
 * Builds the component that lives as long as an activity's view model store: across
 * configuration changes, until the activity finishes. The module must be set before build().
 */
public interface ActivityRetainedComponentBuilder {
    ActivityRetainedComponentBuilder setActivityRetainedModule(ActivityRetainedModule activityRetainedModule);

    ActivityRetainedComponent build();
}

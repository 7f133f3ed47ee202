package components;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;

/**
 * Builds the component of one activity instance. The activity must be set before build(). The
 * component built is the app's activity component, which injects the activities and hands out
 * the fragment components and the view model factory.
 */
public interface ActivityComponentBuilder {
    ActivityComponentBuilder setActivity(Activity activity);

    ActivityComponent build();
}

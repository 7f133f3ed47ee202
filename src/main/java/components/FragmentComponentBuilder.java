package components;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;

/**
 * Builds the component of one fragment instance, below its activity's component. The fragment
 * must be set before build().
 */
public interface FragmentComponentBuilder {
    FragmentComponentBuilder setFragment(Fragment fragment);

    FragmentComponent build();

    /**
     * What an activity component offers its fragments: a builder of their components.
     */
    interface EntryPoint {
        FragmentComponentBuilder fragmentComponentBuilder();
    }
}

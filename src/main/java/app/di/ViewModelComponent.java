package app.di;

import androidx.lifecycle.ViewModel;

import java.util.Map;

import dagger.hilt.internal.GeneratedComponent;
import injection.BaseProvider;

/**
 * The component that creates one view model: a provider for each view model class it knows.
 */
public abstract class ViewModelComponent
        implements dagger.hilt.android.components.ViewModelComponent, GeneratedComponent {

    public abstract Map<Class<?>, BaseProvider<ViewModel>> getViewModelMap();

    /**
     * Values for view models that take assisted arguments, by class; none here.
     */
    public abstract Map<Class<?>, Object> getDefaultViewModelValues();
}

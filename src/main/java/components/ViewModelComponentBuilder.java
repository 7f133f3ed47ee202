package components;

import androidx.lifecycle.SavedStateHandle;

import app.di.ViewModelComponent;
import lifecycles.ViewModelModule;

/**
 * Builds the component that creates one view model: it is given the view model's saved state
 * handle and lifecycle, and both must be set before build().
 */
public interface ViewModelComponentBuilder {
    ViewModelComponentBuilder setViewModelModule(ViewModelModule viewModelModule);

    ViewModelComponentBuilder setSavedStateRegistryOwner(SavedStateHandle savedStateHandle);

    ViewModelComponent build();
}

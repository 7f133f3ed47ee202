package viewmodelfactory;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.Map;

import app.di.ViewModelComponent;
import components.ViewModelComponentBuilder;
import dagger.hilt.EntryPoints;
import injection.BaseProvider;
import lifecycles.ViewModelModule;

/**
 * The view model factories of injected activities and fragments. An activity's or fragment's
 * default factory (what {@code by viewModels()} and {@code ViewModelProvider(owner)} use) is
 * {@link #getActivityFactory} / {@link #getFragmentFactory}: view models whose class is one of the
 * component's view model keys are created through a new view model component; any other class goes
 * to the owner's own default factory.
 */
public final class DefaultViewModelFactories {
    private DefaultViewModelFactories() {
    }

    /**
     * The activity must hold its component (a GeneratedComponentManager whose component is the
     * app's activity component).
     */
    public static ViewModelProvider.Factory getActivityFactory(ComponentActivity activity,
            ViewModelProvider.Factory delegateFactory) {
        return EntryPoints.get(activity, ActivityEntryPoint.class)
                .getHiltCompatFactory()
                .fromActivity(activity, delegateFactory);
    }

    /**
     * The fragment must hold its component, like the activity in {@link #getActivityFactory}.
     */
    public static ViewModelProvider.Factory getFragmentFactory(Fragment fragment,
            ViewModelProvider.Factory delegateFactory) {
        return EntryPoints.get(fragment, FragmentEntryPoint.class)
                .getHiltCompatFactory()
                .fromFragment(fragment, delegateFactory);
    }

    /**
     * Offered by the activity component.
     */
    public interface ActivityEntryPoint {
        InternalFactoryFactory getHiltCompatFactory();
    }

    /**
     * Offered by the fragment component.
     */
    public interface FragmentEntryPoint {
        InternalFactoryFactory getHiltCompatFactory();
    }

    /**
     * Holds the view model keys and a builder of view model components, and makes the factory of
     * an activity or a fragment from them.
     */
    public static final class InternalFactoryFactory {
        private final Map<Class<?>, Boolean> keySet;

        private final ViewModelComponentBuilder viewModelComponentBuilder;

        InternalFactoryFactory(Map<Class<?>, Boolean> keySet,
                ViewModelComponentBuilder viewModelComponentBuilder) {
            this.keySet = keySet;
            this.viewModelComponentBuilder = viewModelComponentBuilder;
        }

        public ViewModelProvider.Factory fromActivity(ComponentActivity activity,
                ViewModelProvider.Factory delegateFactory) {
            return getFactory(delegateFactory);
        }

        public ViewModelProvider.Factory fromFragment(Fragment fragment,
                ViewModelProvider.Factory delegateFactory) {
            return getFactory(delegateFactory);
        }

        private ViewModelProvider.Factory getFactory(ViewModelProvider.Factory delegateFactory) {
            if (delegateFactory == null) {
                throw new NullPointerException("delegateFactory");
            }
            return new ComponentViewModelFactory(keySet, delegateFactory, viewModelComponentBuilder);
        }
    }

    /**
     * Creates a keyed view model from a new view model component, which is given the saved state
     * handle made from the request's creation extras and a lifecycle that is cleared with the view
     * model.
     */
    private static final class ComponentViewModelFactory implements ViewModelProvider.Factory {
        private final Map<Class<?>, Boolean> keySet;

        private final ViewModelProvider.Factory delegateFactory;

        private final ViewModelComponentBuilder viewModelComponentBuilder;

        ComponentViewModelFactory(Map<Class<?>, Boolean> keySet,
                ViewModelProvider.Factory delegateFactory,
                ViewModelComponentBuilder viewModelComponentBuilder) {
            this.keySet = keySet;
            this.delegateFactory = delegateFactory;
            this.viewModelComponentBuilder = viewModelComponentBuilder;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
            if (!keySet.containsKey(modelClass)) {
                return delegateFactory.create(modelClass, extras);
            }
            ViewModelModule lifecycle = new ViewModelModule();
            ViewModelComponent component = viewModelComponentBuilder
                    .setSavedStateRegistryOwner(SavedStateHandleSupport.createSavedStateHandle(extras))
                    .setViewModelModule(lifecycle)
                    .build();
            BaseProvider<ViewModel> provider = component.getViewModelMap().get(modelClass);
            if (provider == null) {
                throw new IllegalStateException("Expected the view model class " + modelClass.getName()
                        + " to be in the view model component's map, but none was found.");
            }
            T viewModel = modelClass.cast(provider.get());
            viewModel.addCloseable(lifecycle::dispatchOnCleared);
            return viewModel;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (keySet.containsKey(modelClass)) {
                throw new UnsupportedOperationException("Injected view models are created with creation extras: "
                        + modelClass.getName());
            }
            return delegateFactory.create(modelClass);
        }
    }
}

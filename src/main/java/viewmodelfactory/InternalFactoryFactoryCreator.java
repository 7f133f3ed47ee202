package viewmodelfactory;

import java.util.Map;

import components.ViewModelComponentBuilder;

/**
 * Makes an activity component's factory of view model factories from its view model keys and a
 * builder of view model components.
 */
public final class InternalFactoryFactoryCreator {
    private InternalFactoryFactoryCreator() {
    }

    public static DefaultViewModelFactories.InternalFactoryFactory create(Map<Class<?>, Boolean> keySet,
            ViewModelComponentBuilder viewModelComponentBuilder) {
        return new DefaultViewModelFactories.InternalFactoryFactory(keySet, viewModelComponentBuilder);
    }
}

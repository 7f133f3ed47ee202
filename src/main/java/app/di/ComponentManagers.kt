package app.di

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import components.ActivityRetainedComponentBuilder
import components.FragmentComponentBuilder
import dagger.hilt.EntryPoints
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.internal.GeneratedComponentManager
import retained.ActivityRetainedModule

/**
 * What the app component offers the activities: builders of activity-retained components. The
 * application is a GeneratedComponentManager whose component is the app component.
 */
interface RetainedComponentBuilderEntryPoint {
    fun retainedComponentBuilder(): ActivityRetainedComponentBuilder
}

/**
 * Keeps an activity's retained component in the activity's view model store, so one component
 * serves every instance of the activity across configuration changes. When the store is cleared
 * (the activity finished), the component's lifecycle listeners run.
 */
class ActivityRetainedComponentManager(
    private val activity: ComponentActivity,
) : GeneratedComponentManager<ActivityRetainedComponent> {

    override fun generatedComponent(): ActivityRetainedComponent =
        ViewModelProvider(activity.viewModelStore, HolderFactory(activity), activity.defaultViewModelCreationExtras)
            .get(ComponentHolder::class.java)
            .component

    private class ComponentHolder(val component: ActivityRetainedComponent) : ViewModel() {
        override fun onCleared() {
            (component.activityRetainedLifecycle as RetainedLifecycleImpl).dispatchOnCleared()
        }
    }

    private class HolderFactory(private val activity: ComponentActivity) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            val component = EntryPoints.get(activity.application, RetainedComponentBuilderEntryPoint::class.java)
                .retainedComponentBuilder()
                .setActivityRetainedModule(ActivityRetainedModule { extras.createSavedStateHandle() })
                .build()
            return ComponentHolder(component) as T
        }
    }
}

/**
 * The component of one activity instance, built on first use from the activity's retained
 * component. Use it from onCreate on, once the activity is attached to the application.
 */
class ActivityComponentManager(
    private val activity: ComponentActivity,
) : GeneratedComponentManager<Any> {

    private val retainedComponentManager = ActivityRetainedComponentManager(activity)

    private val component: Any by lazy {
        retainedComponentManager.generatedComponent()
            .activityComponentBuilder()
            .setActivity(activity)
            .build()
    }

    override fun generatedComponent(): Any = component
}

/**
 * The component of one fragment instance, built on first use from its activity's component (the
 * activity must hold one). Use it from onAttach on.
 */
class FragmentComponentManager(
    private val fragment: Fragment,
) : GeneratedComponentManager<Any> {

    private val component: Any by lazy {
        EntryPoints.get(fragment.requireActivity(), FragmentComponentBuilder.EntryPoint::class.java)
            .fragmentComponentBuilder()
            .setFragment(fragment)
            .build()
    }

    override fun generatedComponent(): Any = component
}

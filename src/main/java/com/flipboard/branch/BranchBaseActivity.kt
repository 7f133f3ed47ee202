package com.flipboard.branch

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.di.ActivityComponent
import app.di.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Base of the Branch deep-link entry ([BranchLaunchActivity]): it holds the activity's component of
 * the app's dependency graph and, before the activity is created, injects the activity's members
 * through it (the app's Branch provider and Branch helper).
 */
abstract class BranchBaseActivity : AppCompatActivity(), GeneratedComponentManager<Any> {

    private val componentManager by lazy { ActivityComponentManager(this) }

    private var injected = false

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!injected) {
            injected = true
            (generatedComponent() as ActivityComponent).injectBranchLaunchActivity(this as BranchLaunchActivity)
        }
        super.onCreate(savedInstanceState)
    }
}

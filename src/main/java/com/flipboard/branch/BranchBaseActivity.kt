package com.flipboard.branch

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.di.BranchManagerFactory
import flipboard.activities.FirstLaunchDependencies

/**
 * Base of the Branch deep-link entry ([BranchLaunchActivity]): once, before the activity is
 * created, it sets the activity's injected members to what the dependency graph provides: the
 * process's Branch provider and the app's Branch helper.
 */
abstract class BranchBaseActivity : AppCompatActivity() {

    private var injected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!injected) {
            injected = true
            val activity = this as BranchLaunchActivity
            BranchLaunchActivityInjector.injectBranchProvider(activity, FirstLaunchDependencies.branchProvider(application))
            BranchLaunchActivityInjector.injectBranchHelper(activity, BranchManagerFactory.provideBranchManager())
        }
        super.onCreate(savedInstanceState)
    }
}

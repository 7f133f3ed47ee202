/*
 * Entry activity that starts a Branch session when it is created and, once the session callback
 * fires, launches the section intent built from the session's remote ID and then closes itself.
 */
package com.flipboard.branch

import model.BranchSessionResult

import android.content.Context
import android.os.Bundle

import javax.inject.Inject

class BranchLaunchActivity : BranchBaseActivity() {

    @Inject
    lateinit var branchProvider: BranchProvider

    @Inject
    lateinit var branchHelper: BranchHelper

    private fun handleSessionParams(activity: Context, sessionParams: BranchSessionResult?) {
        // A null session result passes a null section ID on to buildSectionIntent.
        startActivity(branchHelper.buildSectionIntent(activity, sessionParams?.remoteId))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        branchProvider.handleDeepLinkLaunch(this) { sessionParams ->
            handleSessionParams(this, sessionParams)
        }
    }
}

package com.flipboard.composeBridge

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.di.ProfileImageUrlFactory
import flipboard.core.R
import flipboard.service.FlipboardManager
import gallenex.ui.GalleNexViewModel

/**
 * What the Compose screens' view models are given while no dependency graph injects the bridge
 * activity: the make-or-edit-a-magazine screen's model gets the user's profile name (their own
 * account's name, or "Your profile") and profile image URL; the service icon loader comes only with
 * the graph (AppModule), and that screen does not draw one. Any other view model is left to
 * [delegate], the activity's own default factory.
 */
object ComposeBridgeDependencies {

    @JvmStatic
    fun viewModelFactory(application: Application, delegate: ViewModelProvider.Factory): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = when (modelClass) {
                GalleNexViewModel::class.java -> GalleNexViewModel(
                    profileName = {
                        FlipboardManager.instance.currentUser.findAccount("flipboard")?.name
                            ?: application.getString(R.string.your_profile)
                    },
                    profileImageUrl = ProfileImageUrlFactory.provideProfileImageUrl()::invoke,
                    serviceIconLoader = ::noServiceIcon,
                ) as T
                else -> delegate.create(modelClass, extras)
            }
        }

    private fun noServiceIcon(service: String, dimen: Int): Drawable =
        throw UnsupportedOperationException("Service icons are loaded by the dependency graph's loader ($service)")
}

package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.DefaultLifecycleObserver
import flipboard.core.R

interface BridgePresenter {
    @Composable
    fun Content()

    /** Watches the bridge activity's lifecycle while the screen is shown; none by default. */
    fun getLifecycleObserver(): DefaultLifecycleObserver? = null

    /** What the screen hands back to the screen that opened it; null for nothing. */
    fun resultData(): Any? = null

    fun usesContentInsets() = false

    /**
     * The new screen fades in on tablets and slides up on phones, while the screen underneath
     * stays put.
     */
    fun animateIn(activity: Activity, isTablet: Boolean) {
        activity.overridePendingTransition(
            if (isTablet) {
                R.anim.fade_in
            } else {
                R.anim.slide_in_from_bottom
            },
            R.anim.stay
        )
    }

    /**
     * Reverses animateIn: the closing screen fades or slides down over a still background.
     */
    fun dismiss(activity: Activity, isTablet: Boolean) {
        activity.overridePendingTransition(
            R.anim.stay,
            if (isTablet) {
                R.anim.fade_out
            } else {
                R.anim.slide_out_to_bottom
            },
        )
    }
}

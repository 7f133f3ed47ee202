/*
 * Removes and then re-adds the observer from lifecycleObserver() on the app-wide process
 * lifecycle.
 */
package ats.helper

import androidx.lifecycle.ProcessLifecycleOwner

// adds the lifecycle observer
internal fun LRAtsManagerHelper.addLifecycleListener() {
    ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver())
    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver())
}

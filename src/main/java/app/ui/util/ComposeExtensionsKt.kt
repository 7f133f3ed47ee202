/*
 * Compose helpers that report whether a lazy list is scrolling toward its start, gate a flow on
 * the lifecycle being at least started, and shrink an element while it is pressed. The press
 * modifier keeps a PressState, and its pointer-input block restarts each time that state changes,
 * so it alternates between waiting for a down and waiting for an up.
 */
package app.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow

@Composable
fun LazyListState.isScrollingUp(): Boolean {
    val previousIndex = remember(this) { mutableStateOf(firstVisibleItemIndex) }
    val previousScrollOffset = remember(this) { mutableStateOf(firstVisibleItemScrollOffset) }
    // Remembered per list state, so the derived state keeps the same baseline holders and writes
    // each newly seen position back as the next baseline.
    return remember(this) {
        derivedStateOf {
            // A changed index decides alone: moving from index 5 to 3 counts as up. Within the
            // same item, an equal or smaller offset counts as up, so a list at rest reports true.
            if (previousIndex.value != firstVisibleItemIndex) {
                previousIndex.value > firstVisibleItemIndex
            } else {
                previousScrollOffset.value >= firstVisibleItemScrollOffset
            }.also {
                previousIndex.value = firstVisibleItemIndex
                previousScrollOffset.value = firstVisibleItemScrollOffset
            }
        }
    }.value
}

@Composable
fun <T> collectFlowWithLifecycle(flow: Flow<T>, lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current): Flow<T> {
    // Keyed on both arguments, so recomposition reuses the wrapped flow instead of building a new
    // wrapper each time.
    return remember(flow, lifecycleOwner) { flow.flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED) }
}

fun Modifier.scaleDownOnPress(scale: Float = 0.95f) = composed {
    val pressState = remember { mutableStateOf(PressState.Idle) }
    // Animates toward the requested scale while pressed and back to 1 when idle.
    val scale by animateFloatAsState(
        if (pressState.value == PressState.Pressed) scale else 1f,
        label = "button animation"
    )

    this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .pointerInput(pressState.value) {
            // Keyed on the press state, so each run waits for a single press or release.
            awaitPointerEventScope {
                pressState.value = if (pressState.value == PressState.Pressed) {
                    waitForUpOrCancellation()
                    PressState.Idle
                } else {
                    // Passing false lets a down count even if another handler has already consumed
                    // it.
                    awaitFirstDown(false)
                    PressState.Pressed
                }
            }
        }
}

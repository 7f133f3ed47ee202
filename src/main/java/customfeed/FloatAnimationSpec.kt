/*
 * Gives Boolean transition segments a 250 millisecond tween spec for animating float values.
 */
package customfeed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

private object FloatAnimationSpec {
    @Composable
    fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> = tween(250)
}

/*
 * Wraps the check badge in a lambda whose receiver is an AnimatedVisibilityScope, and passes that
 * receiver on as the badge's scope.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

object FeedComposables {
    val composableLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        AnimatedVisibilityContent.renderContent(scope = this)
    }
}

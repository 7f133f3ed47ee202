/*
 * Holds shared composable lambdas for a loading overlay. overlayLambda is meant as
 * AnimatedVisibility content and draws a full-width translucent black surface. That surface's
 * content is contentLambda, a progress spinner centered in the dark brand red.
 */
package app.altavo.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import flipboard.core.R

public object ComposableSingletons {
  // Translucent overlay that shows the progress indicator while visible.
  public val overlayLambda: @Composable (AnimatedVisibilityScope.() -> Unit) = AnimatedVisibility@{
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.translucent_black_30),
        content = contentLambda,
    )

    }

  /**
   * It is declared after overlayLambda, but overlayLambda reads it only when it composes, and by
   * then the object is fully initialized.
   */
  public val contentLambda: @Composable () -> Unit = Content@{
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(
          color = colorResource(id = R.color.brand_red_dark),
      )
    }

    }
}

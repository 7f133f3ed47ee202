/*
 * Draws a check badge: a 24dp square filled with the app's brand red and edged by a 1dp white
 * border, with a white check icon centred inside. FeedComposables calls it and passes its
 * AnimatedVisibilityScope receiver as the scope.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import flipboard.core.R as AppResources

object AnimatedVisibilityContent {
    @Composable
    fun renderContent(scope: AnimatedVisibilityScope) {
        Box(
            Modifier
                .size(24.dp)
                .background(colorResource(id = AppResources.color.brand_red))
                .border(BorderStroke(1.dp, Color.White)),
            contentAlignment = Alignment.Center
        ) {
            // The 4dp padding on each side shrinks the filled icon to 16dp inside the 24dp box.
            // The null content description keeps the check out of accessibility reading.
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                tint = Color.White
            )
        }
    }
}

/*
 * Exposes four composable lambdas, each calling one content object's renderContent: the search
 * title, the search icon, the selection toggle and the RSS link placeholder.
 */
package customfeed

import androidx.compose.runtime.Composable

object SearchComposables {
    val titleLambda: @Composable () -> Unit = {
        SearchTitleContent.renderContent()
    }

    val iconLambda: @Composable () -> Unit = {
        SearchIconContent.renderContent()
    }

    val clickableLambda: @Composable () -> Unit = {
        SearchClickableContent.renderContent()
    }

    val rssLinkLambda: @Composable () -> Unit = {
        RssLinkFieldContent.renderContent()
    }
}

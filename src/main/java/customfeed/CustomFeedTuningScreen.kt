/*
 * Builds the screen where the user picks topics, profiles and websites to hide from a custom feed.
 * showCustomFeedTuning draws a header with a back button and instructions. Its middle area
 * crossfades between a loading placeholder, an error with retry, or the filter list, chosen from
 * TuningState. An action button at the bottom takes its label, enabled flag and loading flag from
 * the same state. The screen keeps no state except the remembered placeholder widths, and sends
 * every user action out through the callbacks.
 */
package customfeed

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.ui.buttons.actionButton
import app.ui.buttons.iconButton
import app.ui.buttons.PrimaryButtonWithShape
import typography.TextStyles
import com.flipboard.ui.core.R

    /**
     * The caller owns all state: it passes the current TuningState and filter list on each
     * recomposition and reacts to the callbacks, so changing state is the only way to change what
     * is shown.
     */
    @Composable
    fun showCustomFeedTuning(
        customFeedTuningUiState: TuningState,
        filters: List<FilterSource>,
        onFilterSelected: (filter: FilterSource, isSelected: Boolean) -> Unit,
        onReloadContentClicked: () -> Unit,
        onBackButtonClicked: () -> Unit,
        onDoneClicked: () -> Unit
    ) {
                Column(Modifier
                .fillMaxSize()
                .padding(8.dp)) {
           Row(Modifier.fillMaxWidth()) {
                    Text(
                        text = "Tune your custom feed",
                        modifier = Modifier.padding(16.dp, 8.dp, 16.dp, 4.dp),
                        color = colorResource(id = R.color.text_primary),
                        style = TextStyles.Headline.medium
                    )
                    // The weighted spacer takes the free width, pushing the back icon to the right
                    // end of the row.
                    Spacer(modifier = Modifier.weight(1f))

                    iconButton(icon = Icons.Filled.ArrowBack, onClick = onBackButtonClicked, tint = colorResource(id = R.color.text_primary))
                }

                Text(
                    text = "Select topics, profiles, and websites you don't want to see",
                    modifier = Modifier.padding(16.dp, 8.dp, 16.dp, 4.dp),
                    color = colorResource(id = R.color.text_primary),
                    style = TextStyles.Body.medium
                )

                // Crossfade animates whenever the passed state changes, cross-fading the old
                // content into the new.
                Crossfade(targetState = customFeedTuningUiState, label = "feed tuning content") { newContent ->
                    when(newContent) {
                        TuningState.Loading -> showLoadingPlaceholder()
                        TuningState.Error -> showErrorWithRetry(onTryAgainClick = onReloadContentClicked)
                        // These four states all show the list, so selections stay visible while
                        // submitting, after success and after a failed submit; only Error replaces
                        // the list with a retry prompt.
                        TuningState.Updating, TuningState.Submitting, TuningState.Done, TuningState.TryAgain -> {
                            showFilterList(filters = filters, onFilterSelected = onFilterSelected)
                        }

                    }
                }
                    // The weighted spacer fills the remaining height so the action button sits at
                    // the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))

                    // The button is enabled only in Updating and TryAgain, and marked as loading
                    // only in Submitting.
                    actionButton(
                        text = when (customFeedTuningUiState) {
                            // For example, Done gives "Done!", TryAgain gives "Try again", and
                            // Loading, Error, Updating and Submitting all fall through to
                            // "Update".
                            TuningState.Done -> "Done!"
                            TuningState.TryAgain -> "Try again"
                            else -> "Update"
                        },
                        onClick = onDoneClicked,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp),
                        isLoading = customFeedTuningUiState == TuningState.Submitting,
                        isEnabled = customFeedTuningUiState == TuningState.Updating ||
                            customFeedTuningUiState == TuningState.TryAgain
                    )
            }

    }

    @Composable
    fun showFilterList(
        filters: List<FilterSource>,
        onFilterSelected: (filter: FilterSource, isSelected: Boolean) -> Unit
    ) {
        // The filter on supportedSourceTypes runs again on every recomposition, so a filter whose
        // type is not supported is never offered.
        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            // only source types that can be filtered are listed
            filterSourceItems(
                null,
                filters.filter { it.sourceType in supportedSourceTypes },
                true,
                false,
                onSourceClicked = null,
                onSourceFilterSelected = onFilterSelected
            )
        }
    }


    /**
     * Shown for TuningState.Error; the retry click goes straight to the caller's reload callback.
     */
    @Composable
    fun showErrorWithRetry(onTryAgainClick: () -> Unit) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Something went wrong...",
                modifier = Modifier.padding(16.dp, 8.dp, 16.dp, 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Body.small
            )
            PrimaryButtonWithShape(
                text = "Try again",
                onClick = onTryAgainClick
            )

        }
    }

    /**
     * Each row gets a random width in dp drawn from the range, e.g. 10 rows of 50 to 100 dp each,
     * and FlowRow wraps them onto new lines as the width fills, ending with a fixed 75 dp block.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun showLoadingPlaceholder(rowCount: Int = 10, placeholderPercentageRange: IntRange = 50..100) {
        // generate placeholder row widths once
        val widths by remember {
            // remember without keys keeps the first list across recompositions, so bars don't
            // jump; the loop below therefore relies on rowCount not growing after the first
            // composition.
            mutableStateOf(List(rowCount) {
                // IntRange.random includes both ends, so 50..100 gives one of 51 widths.
                placeholderPercentageRange.random()
            })
        }

        FlowRow(modifier = Modifier.padding(16.dp)) {
            for (index in 0 until rowCount) {
                loadingPlaceholder(widths[index].dp)
            }
            loadingBlock(width = 75.dp)
        }
    }

    private val defaultTopics = listOf(
        "Technology",
        "Space",
        "AI",
        "World News",
        "Soccer",
        "Golf",
        "Astronomy",
        "Gardening",
        "Tiny Homes",
        "Cats"
    )

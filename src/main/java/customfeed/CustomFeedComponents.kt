package customfeed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import theme.AppTypography

/**
 * A titled group of [sources] in a lazy list: its header (tapping it calls [onExpandToggle], when
 * given), then the sources, each a row that reports a tap with the source and its new selected
 * state to [onSourceClick] ([isSelectable]: the row shows a check box). Collapsed, at most
 * [collapsedCount] sources show; expanded, at most [maxCount]. With no sources, [emptyText] shows
 * when given.
 */
fun LazyListScope.sourceSection(
    title: String,
    sources: List<FeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 3,
    maxCount: Int = Int.MAX_VALUE,
    onExpandToggle: (() -> Unit)? = null,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    sourceRows(title, sources, isSelectable, isExpanded, collapsedCount, maxCount, onExpandToggle, emptyText, onSourceClick) {
        it.metricsDisplay
    }
}

/** A [sourceSection] of magazines: each row names the magazine's author under its title. */
fun LazyListScope.magazineSection(
    title: String,
    sources: List<FeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 3,
    maxCount: Int = Int.MAX_VALUE,
    onExpandToggle: (() -> Unit)? = null,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    sourceRows(title, sources, isSelectable, isExpanded, collapsedCount, maxCount, onExpandToggle, emptyText, onSourceClick) {
        it.author ?: it.metricsDisplay
    }
}

/** The header and rows of a [sourceSection]; [subtitleOf] gives each row's second line. */
private fun LazyListScope.sourceRows(
    title: String,
    sources: List<FeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int,
    maxCount: Int,
    onExpandToggle: (() -> Unit)?,
    emptyText: String?,
    onSourceClick: (FeedSource, Boolean) -> Unit,
    subtitleOf: (FeedSource) -> String?,
) {
    sectionHeader(title, isExpanded, onExpandToggle, null)
    if (sources.isEmpty()) {
        emptyText?.let { text -> item(key = "${title}_empty") { EmptySectionText(text) } }
        return
    }
    val shown = sources.take(if (isExpanded || onExpandToggle == null) maxCount else collapsedCount)
    shown.forEach { source ->
        item(key = "${title}_${source.remoteId}") {
            SourceRow(source, isSelectable, subtitle = subtitleOf(source), onSourceClick = onSourceClick)
        }
    }
}

/**
 * A titled group of [filters] in a lazy list, like [sourceSection]; [isEditable]: each row has a
 * check box and the header an add button ([onAddClick], when given).
 */
fun LazyListScope.filterSection(
    title: String,
    filters: List<FilterSource>,
    isEditable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 3,
    onExpandToggle: (() -> Unit)? = null,
    onFilterClick: (FilterSource, Boolean) -> Unit,
    onAddClick: (() -> Unit)? = null,
) {
    sectionHeader(title, isExpanded, onExpandToggle, if (isEditable) onAddClick else null)
    val shown = if (isExpanded || onExpandToggle == null) filters else filters.take(collapsedCount)
    shown.forEach { filter ->
        item(key = "${title}_${filter.filterType}_${filter.remoteId}") {
            SourceRow(filter, isEditable, subtitle = filter.metricsDisplay) { source, selected ->
                onFilterClick(source as FilterSource, selected)
            }
        }
    }
}

private fun LazyListScope.sectionHeader(
    title: String,
    isExpanded: Boolean,
    onExpandToggle: (() -> Unit)?,
    onAddClick: (() -> Unit)?,
) {
    item(key = "${title}_header") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandToggle != null) { onExpandToggle?.invoke() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Section.primary,
            )
            if (onAddClick != null) {
                IconButton(onClick = onAddClick) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = colorResource(R.color.text_primary))
                }
            }
            if (onExpandToggle != null) {
                Icon(
                    if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    tint = colorResource(R.color.text_dim),
                )
            }
        }
    }
}

@Composable
private fun SourceRow(
    source: FeedSource,
    isSelectable: Boolean,
    subtitle: String?,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    // The row keeps its own check (a source's mark is not part of its equality, so a list with it
    // changed is no new state); a source marked anew by its list starts it afresh.
    var checked by remember(source, source.selected) { mutableStateOf(source.selected) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { checked = !checked; onSourceClick(source, checked) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatars.Avatar(32.dp, source.title, source.imageUrl, onClick = null, borderColor = colorResource(R.color.border_stroke))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = source.title,
                color = colorResource(R.color.text_primary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.Body.primary,
            )
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    text = subtitle,
                    color = colorResource(R.color.text_dim),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.Body.secondary,
                )
            }
        }
        if (isSelectable) {
            Checkbox(checked = checked, onCheckedChange = { checked = it; onSourceClick(source, it) })
        }
    }
}

@Composable
private fun EmptySectionText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        color = colorResource(R.color.text_dim),
        style = AppTypography.Body.secondary,
    )
}

/** Grey rows standing in for the sources of each of [sourceTypes] while they load. */
@Composable
fun SourcesLoadingPlaceholder(sourceTypes: List<FeedSourceType>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        sourceTypes.forEach { _ ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .width(120.dp)
                    .height(16.dp)
                    .background(colorResource(R.color.border_stroke)),
            )
            repeat(3) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(50))
                            .background(colorResource(R.color.border_stroke)),
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .height(12.dp)
                            .background(colorResource(R.color.border_stroke)),
                    )
                }
            }
        }
    }
}

/** Asks whether to leave the builder: the changes to the feed ([isEditing]) or the new feed are lost. */
@Composable
fun ExitConfirmationText(isEditing: Boolean) {
    Text(
        text = if (isEditing) {
            "Leave without saving? Your changes to this custom feed will be lost."
        } else {
            "Leave without finishing? Your custom feed will not be created."
        },
        color = colorResource(R.color.text_primary),
        style = AppTypography.Body.primary,
    )
}

/** The search field of the add pages: [searchText], reported as typed; the clear button empties it. */
@Composable
fun SearchBar(searchText: String, onSearchTextChanged: (String) -> Unit, onClearClicked: () -> Unit) {
    TextField(
        value = searchText,
        onValueChange = onSearchTextChanged,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Search", style = AppTypography.Body.primary) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (searchText.isNotEmpty()) {
                IconButton(onClick = onClearClicked) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        },
        singleLine = true,
        textStyle = AppTypography.Body.primary,
    )
}

/**
 * The feed's title field: [value] shown, changes to [onValueChange]; [placeholder] while empty.
 * [focusRequester] moves focus into it; [onFocusChanged] hears focus come and go.
 */
@Composable
fun TitleTextField(
    modifier: Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle,
    colors: TextFieldColors,
    placeholder: String,
    focusRequester: FocusRequester,
    onFocusChanged: (FocusState) -> Unit,
    keyboardActions: KeyboardActions,
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged(onFocusChanged),
        textStyle = textStyle,
        placeholder = { Text(placeholder, style = textStyle) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = keyboardActions,
        colors = colors,
    )
}

/**
 * The [filters] as rows of a lazy list, under [title] when given; [isSelectable]: each has a
 * check box whose change goes to [onSourceFilterSelected]; a tap on a row otherwise goes to
 * [onSourceClicked], when given. [isExpanded] is kept for the callers' form: every row shows.
 */
fun LazyListScope.filterSourceItems(
    title: String?,
    filters: List<FilterSource>,
    isSelectable: Boolean,
    @Suppress("UNUSED_PARAMETER") isExpanded: Boolean,
    onSourceClicked: ((FeedSource) -> Unit)?,
    onSourceFilterSelected: (FilterSource, Boolean) -> Unit,
) {
    if (title != null) {
        sectionHeader(title, true, null, null)
    }
    filters.forEach { filter ->
        item(key = "filter_${filter.filterType}_${filter.remoteId}") {
            SourceRow(filter, isSelectable, subtitle = filter.metricsDisplay) { source, selected ->
                if (isSelectable || onSourceClicked == null) {
                    onSourceFilterSelected(source as FilterSource, selected)
                } else {
                    onSourceClicked(source)
                }
            }
        }
    }
}

/** A grey bar [width] wide standing in for a line of text while it loads. */
@Composable
fun loadingPlaceholder(width: androidx.compose.ui.unit.Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .width(width)
            .height(28.dp)
            .clip(RoundedCornerShape(50))
            .background(colorResource(R.color.border_stroke)),
    )
}

/** A grey block [width] wide standing in for a button while the screen loads. */
@Composable
fun loadingBlock(width: androidx.compose.ui.unit.Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .width(width)
            .height(28.dp)
            .background(colorResource(R.color.border_stroke)),
    )
}

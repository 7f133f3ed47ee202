/*
 * Builds the Compose screen for choosing a magazine to flip an item into: a header row with a
 * close button, a caption card with the user's avatar, and a searchable, sortable list of
 * magazines with a create-magazine row at its top. MagazineListScreen owns the search text and one
 * LazyListState and passes both down. MagazineList renders the header, the search bar and the sort
 * menu, and fills the LazyColumn through buildMagazineLazyList. Every user action goes back to the
 * caller through the lambdas passed in. The list shows whatever allMagazines the caller supplies,
 * so it only reflects a query or sort after the caller sends a new list back.
 */
package app.compose.flip

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.buttons.ResourceIconButton as DrawableIconButton
import app.compose.components.IconActionButton as VectorIconButton
import com.flipboard.data.models.Magazine
import model.CommentaryMention
import time.TimeUtils
import flipboard.core.R
import images.MagazineCoverImage
import avatar.UserAvatar
import kotlinx.coroutines.launch
import app.mentions.MentionText
import theme.FlipTypography

// Corner radius of the magazine cover tiles
private val defaultSpacing = 8.dp

/**
 * Declared on ColumnScope so that its outer Column can call weight, which makes it take the height
 * left over below the caption. It can only be called from inside a Column. isEmptySearch is
 * derived from the raw text, so a query of only spaces still counts as a search. The sort menu's
 * open state is remembered here, while the sort type itself comes from the caller.
 */
@Composable
private fun ColumnScope.MagazineList(
    searchBarText: String,
    currentMagazineSortType: MagazinePickerViewModel.SortType,
    allMagazines: List<Magazine>,
    lazyListState: LazyListState,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
) {
    // Determine empty search state for create-button display
    val isEmptySearch = searchBarText.isEmpty()

    // Sort menu expansion state
    var magazineSortMenuExpanded by remember { mutableStateOf(false) }

    // weight(1f, fill = true) gives this Column all remaining height in the parent, and the
    // LazyColumn inside fills it with fillMaxSize.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
    ) {
        // Header: "MY MAGAZINES: <sort type>"
        val headerFormat = stringResource(R.string.string_colon_string)
        // headerFormat is a two-argument format resource. It is filled with this title and the
        // current sort label, then uppercased. SectionHeader uppercases the text again, which
        // leaves it unchanged.
        val myMagazinesTitle = stringResource(R.string.content_guide_magazine_list_my_magazines_section_title)

        // SectionHeader emits its spacer and text straight into this Column, so the 16 dp gap sits
        // above the header text.
        SectionHeader(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .align(Alignment.Start),
            spacerModifier = Modifier.height(16.dp),
            headerText = headerFormat.format(myMagazinesTitle, sortOptionLabel(currentMagazineSortType)).uppercase()
        )
        // Search bar + sort button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the search field take all the row's width except the fixed spacers
            // and the 24 dp sort box.
            SearchBar(
                modifier = Modifier.weight(1f),
                searchBarText = searchBarText,
                lazyListState = lazyListState,
                onValueChanged = { value -> invokeQueryChange(onUpdateMagazineQuery, value) },
                onClearClicked = { clearQuery(onUpdateMagazineQuery) }
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The button and the DropdownMenu share this 24 dp Box, so the menu opens anchored to
            // the sort icon.
            Box(modifier = Modifier.size(24.dp)) {
                // Each tap toggles the menu, so tapping while it is open closes it.
                DrawableIconButton(
                    R.drawable.ic_sort,
                    { magazineSortMenuExpanded = !magazineSortMenuExpanded },
                    tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                )
                // Tapping outside the menu or pressing back closes it through onDismissRequest,
                // without changing the sort.
                DropdownMenu(
                    expanded = magazineSortMenuExpanded,
                    onDismissRequest = { magazineSortMenuExpanded = false }
                ) {
                    // entries lists the enum constants in declaration order, so the menu order
                    // follows the SortType declaration. A new constant appears here automatically.
                    MagazinePickerViewModel.SortType.entries.forEach { sortType ->
                        DropdownMenuItem(
                            onClick = {
                                onUpdateMagazineSortType(sortType)
                                magazineSortMenuExpanded = false
                            }
                        ) {
                            // Only the currently active sort type is drawn in bold, which marks
                            // the selection without a check mark.
                            Text(
                                text = sortOptionLabel(sortType),
                                fontWeight = if (sortType == currentMagazineSortType) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }

        // The same lazyListState is also given to SearchBar, so clearing the query can scroll this
        // list back to the top.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            verticalArrangement = Arrangement.Top
        ) {
            // The LazyListScope receiver is passed in explicitly as scope, because
            // buildMagazineLazyList is a plain function rather than a LazyListScope extension.
            buildMagazineLazyList(
                isEmptySearch = isEmptySearch,
                allMagazines = allMagazines,
                onNewMagazineClicked = onNewMagazineClicked,
                onMagazineSelected = onMagazineSelected,
                scope = this
            )
        }
    }
}

/**
 * Passes the clicked magazine to the callback unchanged.
 */
private fun invokeMagazineClick(onMagazineClicked: (Magazine) -> Unit, magazine: Magazine) {
    onMagazineClicked(magazine)
}

/**
 * Passes each edited search value to the callback unchanged.
 */
private fun invokeQueryChange(onUpdateMagazineQuery: (String) -> Unit, value: String) {
    onUpdateMagazineQuery(value)
}

/**
 * Reports an empty query to the callback. In MagazineListScreen this also resets searchBarText,
 * which hides the clear button.
 */
private fun clearQuery(onUpdateMagazineQuery: (String) -> Unit) {
    onUpdateMagazineQuery("")
}

/**
 * Composable because it reads string resources. It is also used for the header text as well as the
 * menu items.
 */
@Composable
internal fun sortOptionLabel(option: MagazinePickerViewModel.SortType): String {
    // The when has no else branch, so adding a SortType constant fails to compile until it gets a
    // label here.
    return when (option) {
        MagazinePickerViewModel.SortType.MY_ORDER -> stringResource(R.string.sort_toc_tiles_by_my_order)
        MagazinePickerViewModel.SortType.MOST_RECENT -> stringResource(R.string.recent_searches)
        MagazinePickerViewModel.SortType.A_TO_Z -> stringResource(R.string.sort_option_alphabetical_a_to_z)
        MagazinePickerViewModel.SortType.Z_TO_A -> stringResource(R.string.sort_option_alphabetical_z_to_a)
    }
}

/**
 * Adds up to two items to the list. The no-results message is added only when a query is present
 * and the supplied list is empty. The item with the create row and every magazine is always added.
 * For example, query "abc" with zero magazines gives the message followed by the create row. An
 * empty query with zero magazines gives just the create row.
 */
private fun buildMagazineLazyList(
    isEmptySearch: Boolean,
    allMagazines: List<Magazine>,
    onNewMagazineClicked: () -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    scope: LazyListScope
) {
    // A search query that matches no magazines
    if (!isEmptySearch && allMagazines.isEmpty()) {
        // The keys "empty_search" and "all_magazines_list" must stay distinct, because LazyColumn
        // requires unique keys.
        scope.item(key = "empty_search") {
            Text(text = stringResource(R.string.no_search_results))
        }
    }

    // Create button followed by the magazines
    scope.item(key = "all_magazines_list") {
        // All magazine rows sit inside this single item's Column, so the LazyColumn composes and
        // scrolls the create row and every magazine as one block.
        Column {
            // The create row stays visible during a search. Only its icon styling depends on
            // isEmptySearch.
            GalleNexButton(isEmptySearch, onNewMagazineClicked)
            allMagazines.forEach { magazine ->
                MagazineItem(magazineItem = magazine, onMagazineClicked = { onMagazineSelected(it) })
            }
        }
    }
}

/**
 * Both branches use the same 56×69 dp footprint, so titles line up whether or not a magazine has a
 * cover image. A null or empty URL selects the logo tile.
 */
@Composable
private fun MagazineCover(imageUrl: String?, magazineTitle: String) {
    // isNullOrEmpty treats null and "" the same, so a blank URL never reaches the image loader.
    if (!imageUrl.isNullOrEmpty()) {
        MagazineCoverImage(
            imageUrl,
            magazineTitle,
            Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(defaultSpacing)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    } else {
        // Fallback to flip logo
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(2.dp, colorResource(id = R.color.translucent_black_12)),
                    RoundedCornerShape(defaultSpacing)
                )
                .background(
                    colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse),
                    RoundedCornerShape(defaultSpacing)
                )
                .clip(RoundedCornerShape(defaultSpacing)),
            contentAlignment = Alignment.Center
        ) {
            // align(Alignment.BottomStart) overrides the Box's centred contentAlignment for this
            // icon, so the logo sits in the lower-left corner with 10 dp padding.
            Icon(
                painter = painterResource(id = R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * The whole row is clickable and calls onClicked. When isEmptySearch is false, the icon is drawn
 * inside a bordered white 56×96 dp tile. When it is true, the bare icon fills 56×69 dp in the
 * primary text colour. The title and subtitle are the same in both cases.
 */
@Composable
internal fun GalleNexButton(isEmptySearch: Boolean, onClicked: () -> Unit) {
    // Create new magazine button
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { invokeGalleNex(onClicked) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This branch runs while a query is being typed.
        if (!isEmptySearch) {
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        BorderStroke(2.dp, colorResource(id = R.color.translucent_black_12)),
                        RoundedCornerShape(defaultSpacing)
                    )
                    .background(colorResource(id = R.color.white), RoundedCornerShape(defaultSpacing))
                    .clip(RoundedCornerShape(defaultSpacing)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier.padding(14.dp),
                    tint = colorResource(id = R.color.gray_medium)
                )
            }
        } else {
            // Used when there is no query. Here the icon keeps the same 56×69 dp size as a
            // magazine cover.
            Icon(
                painter = painterResource(id = R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
            )
        }
        // weight(1f) lets the text column take the width left after the icon, and the texts wrap
        // inside it.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = stringResource(R.string.create_magazine_title).uppercase(),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = FlipTypography.Title.item
            )
            Text(
                text = stringResource(R.string.create_new_magazine),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = FlipTypography.Body.secondary
            )
        }
    }
}

/**
 * Calls the create callback with no arguments.
 */
private fun invokeGalleNex(onClicked: () -> Unit) {
    onClicked()
}

/**
 * A controlled TextField: it shows searchBarText and reports edits through onValueChanged. The
 * visible text only changes when the caller updates searchBarText in response.
 */
@Composable
private fun SearchBar(
    modifier: Modifier = Modifier,
    searchBarText: String,
    lazyListState: LazyListState,
    onValueChanged: (String) -> Unit,
    onClearClicked: () -> Unit
) {
    // Clearing focus on Enter or on the IME search action ends editing. Nothing is submitted,
    // because the query is already sent on every keystroke.
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()

    // The transparent indicator colours remove the material underline, and the 50 dp rounded shape
    // gives the pill outline.
    TextField(
        value = searchBarText,
        onValueChange = onValueChanged,
        modifier = modifier
            .wrapContentHeight()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                // Handle Enter (KEYCODE_ENTER = 66) to clear focus
                val isEnter = event.nativeKeyEvent.keyCode == 66
                // Returning true consumes the Enter event so no other handler sees it. Returning
                // false passes every other key on.
                if (isEnter) {
                    focusManager.clearFocus()
                    true
                } else {
                    false
                }
            },
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = { Text(text = stringResource(R.string.search)) },
        leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // onClearClicked runs first, so the query is empty before the scroll starts.
                // scrollToItem is a suspend function, so it is launched in the remembered
                // coroutine scope, which is tied to this composable.
                IconButton(
                    onClick = {
                        onClearClicked()
                        // Jump back to the top of the list once the query is cleared
                        coroutineScope.launch { lazyListState.scrollToItem(0) }
                    }
                ) {
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
                }
            }
        },
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(id = com.flipboard.ui.core.R.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            placeholderColor = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary)
        )
    )
}

/**
 * Public entry point. It stacks the sheet header, the caption card and the magazine list from top
 * to bottom in a full-size Column. It remembers the search text and creates the LazyListState. The
 * caller supplies the magazines, the sort type and the caption, and receives every action.
 */
@Composable
fun MagazineListScreen(
    currentMagazineSortType: MagazinePickerViewModel.SortType,
    allMagazines: List<Magazine>,
    userName: String,
    avatarUrl: String?,
    mentionsString: CommentaryMention,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit,
) {

    // The search text lives here rather than in the caller, so the caller only learns of it
    // through onUpdateMagazineQuery.
    var searchBarText by remember { mutableStateOf("") }

    // CenterHorizontally centres children narrower than the width. The caption and list fill the
    // width, so they are unaffected.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Created inside the Column so the list and the search bar share one scroll position
        // across recompositions.
        val lazyListState = rememberLazyListState()
        // The close button here calls onCloseClicked directly through FlipIntoMagazineSheet.
        FlipIntoMagazineSheet(onDismissClicked = onCloseClicked)
        MagazineCaption(
            captionText = mentionsString,
            userName = userName,
            avatarUrl = avatarUrl,
            onAddCaptionClicked = onAddCaptionClicked,
            onClearCaptionClicked = onClearCaptionClicked
        )

        // Magazine List
        MagazineList(
            searchBarText = searchBarText,
            currentMagazineSortType = currentMagazineSortType,
            allMagazines = allMagazines,
            lazyListState = lazyListState,
            onUpdateMagazineQuery = { queryString ->
                onUpdateMagazineQuery(queryString)
                searchBarText = queryString
            },
            onUpdateMagazineSortType = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked
        )
    }

}

/**
 * A full-width row with a close button followed by the uppercased sheet title. The title's
 * weight(1f) fills the remaining width.
 */
@SuppressLint("MissingPermission")
@Composable
private fun FlipIntoMagazineSheet(
    onDismissClicked: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dismiss lambda goes through invokeDismissSheet, which just calls onDismissClicked.
        VectorIconButton(
            Icons.Outlined.Close,
            { invokeDismissSheet(onDismissClicked) },
            tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
        )
        // The horizontal 12 dp padding keeps the title clear of the close button.
        Text(
            text = stringResource(R.string.action_sheet_flip_item_into_magazine).uppercase(),
            modifier = Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 12.dp),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            style = FlipTypography.Title.header
        )
    }
}

/**
 * Calls the dismiss callback unchanged.
 */
private fun invokeDismissSheet(onDismissClicked: () -> Unit) {
    onDismissClicked()
}

/**
 * One clickable row per magazine, showing the cover, the uppercased title, a last-updated line and
 * a private or public label. A click anywhere on the row returns this magazine to
 * onMagazineClicked.
 */
@Composable
internal fun MagazineItem(
    magazineItem: Magazine,
    onMagazineClicked: (Magazine) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { invokeMagazineClick(onMagazineClicked, magazineItem) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // MagazineCover decides between the cover image and the logo tile from imageUrl.
        MagazineCover(magazineItem.imageUrl, magazineItem.title)
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = magazineItem.title.uppercase(),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = FlipTypography.Title.item
            )
            // A non-positive update time falls back to the creation time
            val lastUpdated = magazineItem.dateModified.takeIf { it > 0L } ?: magazineItem.dateCreated
            // Trace: with dateModified 0 and dateCreated 5000, lastUpdated is 5000; with
            // dateModified 7000 it is 7000. The result is formatted with the current Context and
            // inserted into the last_updated_format string.
            val lastUpdatedText = TimeUtils.formatTimestamp(lastUpdated, LocalContext.current, false)
            Text(
                text = stringResource(R.string.last_updated_format, lastUpdatedText),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = FlipTypography.Body.secondary
            )
            // Private magazines get a 10 dp lock icon before their label. Public ones get only
            // text, which makes the two rows differ slightly in layout.
            if (magazineItem.isPrivate) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Magazine is private
                    Text(
                        text = stringResource(R.string.magazine_private),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                        style = FlipTypography.Body.secondary
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.magazine_public),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                    style = FlipTypography.Body.secondary
                )
            }
        }
    }
}

/**
 * Clicking the card or the caption text calls onAddCaptionClicked. The clear button appears only
 * when the caller's caption is not empty.
 */
@Composable
private fun MagazineCaption(
    captionText: CommentaryMention,
    userName: String,
    avatarUrl: String?,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit
) {
    // An empty caption is shown as a placeholder CommentaryMention built from a string resource.
    // captionText itself is left unchanged.
    val displayCaption = if (captionText.text.isEmpty()) {
        CommentaryMention(stringResource(R.string.flip_compose_caption_placeholder_with_image_text))
    } else {
        captionText
    }
    val captionShape = RoundedCornerShape(40.dp)
    // clip comes before clickable, so the press ripple is clipped to the same 40 dp rounded shape
    // as the border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 12.dp)
            .border(2.dp, colorResource(id = com.flipboard.ui.core.R.color.border_stroke), captionShape)
            .clip(captionShape)
            .clickable { onAddCaptionClicked() },
        shape = captionShape,
        color = colorResource(id = com.flipboard.ui.core.R.color.surface_primary),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The avatar is 40 dp, and the Row's Top alignment keeps it at the top while the
            // caption text is centred on its own.
            UserAvatar(40.dp, userName, avatarUrl)
            Spacer(modifier = Modifier.size(8.dp))
            // maxLines = 1 keeps the card to a single line of caption. The third argument is
            // passed as an empty lambda.
            MentionText(
                Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f),
                displayCaption,
                { },
                FlipTypography.Body.caption,
                maxLines = 1,
                onClick = { onAddCaptionClicked() }
            )
            Spacer(modifier = Modifier.size(8.dp))
            // Clear button only while a caption is set
            AnimatedVisibility(visible = captionText.text.isNotEmpty()) {
                // The visibility check above tests the real caption, not the placeholder, so the
                // placeholder never gets a clear button.
                IconButton(onClick = onClearCaptionClicked) {
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Emits a spacer and then the uppercased text directly into the caller's layout, with no wrapping
 * container. In a Column the two are stacked, and in a Row they would sit side by side.
 */
@Composable
private fun SectionHeader(
    modifier: Modifier = Modifier,
    spacerModifier: Modifier = Modifier,
    headerText: String
) {
    // spacerModifier sets the gap above the header text. Its default is an empty Modifier, so
    // without it the spacer has no size.
    Spacer(modifier = spacerModifier)
    Text(
        text = headerText.uppercase(),
        modifier = modifier,
        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
        style = FlipTypography.Label.section
    )
}

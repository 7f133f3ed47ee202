/*
 * Lets the user pick a website by typing a URL or search terms into a search bar above an embedded
 * WebView. SelectUrlContentScreen owns all the state and passes it to SearchBar and WebContent as
 * plain values and callbacks. Pressing Enter turns the typed text into currentUrl through
 * toSearchUrl. The WebView's page callbacks then write the shown page's URL into lastLoadedUrl and
 * the search bar. The check button hands lastLoadedUrl to onWebsiteSelected.
 */
package app.compose.flip

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import browser.UrlWebView
import app.compose.components.IconActionButton as TintedIconButton
import com.flipboard.ui.core.R
import okhttp3.HttpUrl

// Blank pages leave the search bar empty.
private fun normalizeUrl(url: String?): String {
    // Null, empty and "about:blank" all become "", so a blank page leaves lastLoadedUrl empty.
    // That hides the clear icon and disables the check button; any other URL is returned
    // unchanged.
    return when {
        url.isNullOrEmpty() || url == "about:blank" -> ""
        else -> url
    }
}

// Uses the text as a URL when it is one, otherwise builds a web search for it.
private fun toSearchUrl(currentSearchText: String): String {
    // Trimming keeps surrounding spaces out of both the whole-match test below and the search
    // query.
    val normalizedTerm = currentSearchText.trim()
    val termWithProtocol = if ("://" in normalizedTerm) normalizedTerm else "https://$normalizedTerm"

    return when {
        Patterns.WEB_URL.matcher(termWithProtocol).run { find() && group() == termWithProtocol } -> termWithProtocol
        else -> HttpUrl.Builder()
            .scheme("https")
            .host("www.google.com")
            .addPathSegment("search")
            .addQueryParameter("q", normalizedTerm)
            .build().toString()
    }
}

/**
 * Stateless bar: the text, the clear-icon visibility and the check-button state all come from the
 * caller. Each user action is reported back through its callback.
 */
@Composable
private fun SearchBar(
    searchBarText: String,
    lastLoadedUrl: String,
    onSearchbarEnterPress: () -> Unit,
    onSearchbarValueChange: (String) -> Unit,
    onClearSearchbar: () -> Unit,
    onCompleteClick: () -> Unit,
    onDismissClick: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; the LaunchedEffect at the end uses
    // it to focus the field.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp,
                vertical = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TintedIconButton(
            icon = Icons.Filled.Close,
            onClick = onDismissClick,
            tint = colorResource(id = R.color.text_primary),
        )
        // The field never stores text itself; each keystroke goes to onSearchbarValueChange and
        // returns as searchBarText.
        TextField(
            value = searchBarText,
            onValueChange = onSearchbarValueChange,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f)
                .onKeyEvent { event ->
                    var consumeEvent = false

                    // A hardware Enter key does the same as the keyboard's Search action below.
                    // Only Enter is consumed; every other key returns false and is handled as
                    // usual.
                    when (event.nativeKeyEvent.keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            onSearchbarEnterPress()
                            // Dropping focus after submitting keeps the field from staying in edit
                            // mode while the page loads.
                            focusManager.clearFocus()
                            consumeEvent = true
                        }
                    }
                    consumeEvent
                },
            textStyle = TextStyle(
                fontSize = 16.sp,
                lineHeight = 20.sp,
            ),
            placeholder = { Text(text = "Search or enter a URL") },
            trailingIcon = {
                AnimatedVisibility(visible = lastLoadedUrl.isNotEmpty()) {
                    // Shown only once a page URL has been recorded, because clearing means little
                    // before anything has loaded.
                    TintedIconButton(
                        icon = Icons.Filled.Clear,
                        onClick = onClearSearchbar,
                        tint = colorResource(id = R.color.text_primary),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    onSearchbarEnterPress()
                    focusManager.clearFocus()
                },
            ),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(id = R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(id = R.color.surface_secondary),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // Enabled only when lastLoadedUrl is non-empty, so onCompleteClick never passes an empty
        // URL.
        TintedIconButton(
            icon = Icons.Outlined.Check,
            onClick = onCompleteClick,
            enabled = lastLoadedUrl.isNotEmpty(),
            tint = colorResource(id = R.color.text_primary),
        )
    }

    // Keyed on Unit, so it runs once when the bar enters composition and focuses the field
    // straight away.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * The WebView exists only while currentUrl is non-empty. Setting currentUrl to "" animates it out
 * of the layout.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebContent(
    currentUrl: String,
    onWebViewCreated: (WebView) -> Unit,
    onPageStarted: (String?) -> Unit,
    onPageFinished: (String?) -> Unit,
) {
    AnimatedVisibility(visible = currentUrl.isNotEmpty()) {
        UrlWebView(
            url = currentUrl,
            onWebViewCreated = onWebViewCreated,
            onPageStarted = onPageStarted,
            onPageFinished = onPageFinished,
        )
    }
}

@Composable
fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit,
) {
    // The WebView is kept so the clear action can reset its history. currentUrl is what was last
    // requested, while lastLoadedUrl is what the page callbacks last reported.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var searchBarText by remember { mutableStateOf("") }
    var currentUrl by remember { mutableStateOf("") }
    var lastLoadedUrl by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SearchBar(
            searchBarText = searchBarText,
            lastLoadedUrl = lastLoadedUrl,
            onSearchbarEnterPress = { currentUrl = toSearchUrl(searchBarText) },
            onSearchbarValueChange = { value -> searchBarText = value },
            onClearSearchbar = {
                searchBarText = ""
                currentUrl = ""
                lastLoadedUrl = ""
                webView?.clearHistory()
            },
            onCompleteClick = { onWebsiteSelected(lastLoadedUrl) },
            onDismissClick = onDismissClick,
        )

        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.divider_tertiary),
            thickness = 1.dp,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Both page callbacks do the same thing: they overwrite the search bar and
            // lastLoadedUrl with the URL the WebView reports. As a result, redirects and link taps
            // replace the typed text, and the check button selects the page actually shown.
            WebContent(
                currentUrl = currentUrl,
                onWebViewCreated = { view -> webView = view },
                onPageStarted = { url ->
                    val nextLoadedUrl = normalizeUrl(url)
                    lastLoadedUrl = nextLoadedUrl
                    searchBarText = nextLoadedUrl
                },
                onPageFinished = { url ->
                    val nextLoadedUrl = normalizeUrl(url)
                    lastLoadedUrl = nextLoadedUrl
                    searchBarText = nextLoadedUrl
                },
            )
        }
    }
}

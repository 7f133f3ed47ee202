/*
 * Lets a user type an instance hostname and submit it, and shows the loading spinner and error
 * dialog for that request. InstanceSelectorScreen holds only the typed text. Loading and error
 * state come in through uiState, and the results go back out through the two callbacks. The screen
 * builds its dialog from errorDialogContent, its header from betaHeader and its button colours
 * from buttonColors. helpButton stands on its own.
 */
package app.altavo.login

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.buttons.iconButton
import app.ui.buttons.PrimaryButtonWithShape
import com.flipboard.ui.core.R as UiR
import flipboard.core.R
import inputs.labeledTextField
import kotlinx.coroutines.launch
import ui.textview.HtmlText
import typography.TextStyles

/**
 * Draws three layers in order: the scrollable form, then a full-screen spinner, then the error
 * dialog, so each later layer is drawn over the earlier ones. Both overlays are driven only by
 * uiState. Submitting never changes uiState here, so the caller must set isLoading and error in
 * response to onSelectInstanceClicked. The caller must also reset error to NONE in response to
 * onAlertPopupDismissed.
 */
@Composable
fun InstanceSelectorScreen(
    uiState: ActivityPubInstanceSelectorUiState,
    betaHeaderLogoImageVector: ImageVector,
    betaHeaderColor: Color,
    instanceInputPlaceholderText: String,
    infoText: String?,
    onSelectInstanceClicked: (instanceUrl: String) -> Unit,
    onAlertPopupDismissed: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // The typed text is held with remember, so it lasts only while this composable stays in the
    // composition; uiState never supplies or receives it.
    var textFieldValue by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(horizontal = 48.dp)
            .verticalScroll(state = scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // derivedStateOf recomputes only when textFieldValue changes and notifies readers only
        // when the Boolean flips, not on every keystroke. Whitespace-only input such as "   "
        // keeps the button disabled.
        val isContinueBtnEnabled: Boolean by remember { derivedStateOf { textFieldValue.isNotBlank() } }

        Spacer(Modifier.weight(0.1f))
        betaHeader(
            logoImageVector = betaHeaderLogoImageVector,
            color = betaHeaderColor,
        )
        Spacer(Modifier.weight(0.1f))

        Column {
            Text(
                text = "Enter the name of your instance:",
                color = colorResource(id = UiR.color.text_primary_reverse),
                fontSize = 16.sp,
                style = TextStyles.Body.regular,
            )
            labeledTextField(
                value = textFieldValue,
                onValueChange = { newValue ->
                    textFieldValue = newValue
                },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .onFocusChanged { event ->
                        // Scroll to the end when the field gains focus
                        if (event.isFocused) {
                            // scrollTo is a suspend function, so it needs the remembered scope
                            // rather than being called inside the focus callback.
                            coroutineScope.launch {
                                // Scrolling to maxValue moves the column to its bottom, bringing
                                // the field and the Continue button below it into view.
                                scrollState.scrollTo(scrollState.maxValue)
                            }
                        }
                    },
                label = "Instance Name",
                placeholder = instanceInputPlaceholderText,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = UiR.color.text_primary_reverse),
                    backgroundColor = Color.Transparent,
                    cursorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    unfocusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedLabelColor = colorResource(id = R.color.mastodon_purple),
                    unfocusedLabelColor = colorResource(id = R.color.mastodon_purple_light),
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = {
                    focusManager.clearFocus()
                    if (textFieldValue.isNotBlank()) {
                        // The Go key sends the same trimmed text as the button and repeats the
                        // non-blank check the button gets from isContinueBtnEnabled. For example,
                        // "  example.org " is sent as "example.org", and "   " sends nothing.
                        onSelectInstanceClicked(textFieldValue.trim())
                    }
                })
            )

            Spacer(Modifier.height(16.dp))

            // Clearing focus first dismisses any focus-driven input before the callback runs. The
            // click can only fire while isContinueBtnEnabled is true, so the text it trims is
            // never blank.
            PrimaryButtonWithShape(
                text = "Continue",
                onClick = {
                    focusManager.clearFocus()
                    onSelectInstanceClicked(textFieldValue.trim())
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = isContinueBtnEnabled,
                colors = buttonColors(),
                shape = RoundedCornerShape(8.dp),
            )
        }

        // The spacer sits inside the check, so no gap is added when there is no info text.
        if(infoText != null) {
            Spacer(Modifier.height(16.dp))
            HtmlText(
                htmlString = infoText,
                fontSize = 17,
                color = Color.White,
            )
        }

        Spacer(Modifier.weight(1f))
    }

    // The spinner only shows; it has no input handling of its own here, so the form beneath can
    // remain interactive while isLoading is true.
    AnimatedVisibility(
        visible = uiState.isLoading,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    // Visibility and content both read uiState.error.
    AnimatedVisibility(
        visible = uiState.error != ErrorType.NONE,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        when(uiState.error) {
            // NONE draws nothing. The when must still name it because it is used as an expression
            // over the enum.
            ErrorType.NONE -> {}
            ErrorType.CONNECTION ->
                errorDialogContent(
                    title = "Error",
                    text = "It looks like there might be an issue with the internet connection. Please try again.",
                    positiveButton = AlertButton(
                        text = "OK",
                        onClick = { onAlertPopupDismissed() },
                    ),
                )
            // A message sent by the server replaces the default text. The default text is used
            // only when errorMessageFromServer is null.
            ErrorType.NO_INSTANCE ->
                errorDialogContent(
                    title = "Error",
                    text = uiState.errorMessageFromServer
                        ?: "We are unable to login to this instance. Please check that the provided hostname is correct.\n\n e.g. mastodon.social, flipboard.social, mstdn.social",
                    positiveButton = AlertButton(
                        text = "OK",
                        onClick = { onAlertPopupDismissed() },
                    ),
                )
            ErrorType.UNKNOWN ->
                errorDialogContent(
                    title = "Error",
                    text = uiState.errorMessageFromServer ?: "An error occured when validating your instance. Please try again.",
                    positiveButton = AlertButton(
                        text = "OK",
                        onClick = { onAlertPopupDismissed() },
                    ),
                )
        }
    }

    // Back is taken over only while a dialog is showing, and it dismisses the dialog through the
    // same callback as OK. With no error, back falls through to whatever handler sits outside this
    // screen.
    BackHandler(enabled = uiState.error != ErrorType.NONE, onBack = { onAlertPopupDismissed() })
}

/**
 * Emits the image and label with no container of its own. They are therefore laid out by the
 * caller's layout, which stacks them vertically in the Column above.
 */
@Composable
fun betaHeader(
    logoImageVector: ImageVector,
    color: Color,
) {
    Image(
        imageVector = logoImageVector,
        contentDescription = null,
        modifier = Modifier.width(200.dp)
    )

    Text(
        text = "SUPER EARLY BETA",
        modifier = Modifier
            .padding(16.dp),
        color = color,
        style = TextStyles.Label.bold,
    )
}

/**
 * Draws a centred panel over the full screen with an uppercased title, optional body text and one
 * or two buttons. It is not a platform dialog, so its placement depends on the enclosing layout.
 * Here it is drawn inside the AnimatedVisibility scope that fills InstanceSelectorScreen.
 */
@Composable
private fun errorDialogContent(
    title: String,
    text: String?,
    positiveButton: AlertButton,
    negativeButton: AlertButton? = null,
) {
    // The full-size Box lets the panel centre itself over the whole screen rather than sitting at
    // the top-left.
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier
                .defaultMinSize(minWidth = 64.dp, minHeight = 64.dp)
                .padding(32.dp),
            color = colorResource(id = R.color.black_dark),
            elevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
            ) {
                Text(
                    text = title.uppercase(),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = colorResource(id = UiR.color.text_primary_reverse),
                    style = TextStyles.Title.regular,
                )

                // When text is null, the 16dp spacer is skipped as well, so the buttons sit
                // directly under the title's 8dp bottom padding.
                if(text != null) {
                    Text(
                        text = text,
                        color = colorResource(id = UiR.color.text_primary_reverse),
                        style = TextStyles.Body.regular,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The negative button is drawn only when one is passed; InstanceSelectorScreen
                    // never passes one.
                    if (negativeButton != null) {
                        PrimaryButtonWithShape(
                            text = negativeButton.text,
                            onClick = negativeButton.onClick,
                            shape = RoundedCornerShape(8.dp),
                        )
                    }

                    // The spacer is added whether or not there is a negative button. With
                    // Arrangement.Center the row centres the spacer and the positive button
                    // together. With only a positive button, that button therefore sits 8dp right
                    // of centre, half of the 16dp spacer.
                    Spacer(Modifier.width(16.dp))

                    PrimaryButtonWithShape(
                        text = positiveButton.text,
                        onClick = positiveButton.onClick,
                        shape = RoundedCornerShape(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Reads colour resources, so it must be called from composition. Each call builds a new
 * ButtonColors from the current resource values.
 */
@Composable
fun buttonColors() : ButtonColors {
    return ButtonDefaults.buttonColors(
        backgroundColor = colorResource(id = R.color.mastodon_purple),
        contentColor = colorResource(id = UiR.color.text_primary_reverse),
    )
}

/**
 * Fills all the space it is given and pins the icon to the centre-end. Placing it in a Box over
 * other content therefore puts the help icon at the end edge, vertically centred in that space.
 */
@Composable
fun helpButton(
    onHelpClicked: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        iconButton(
            iconRes = R.drawable.ic_help_white_24dp,
            onClick = onHelpClicked,
            modifier = Modifier.padding(8.dp),
            tint = colorResource(id = R.color.mastodon_purple_light),
        )
    }
}

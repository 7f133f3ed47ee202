/*
 * Runs a Mastodon sign-in flow in Compose. mastodonAccountFlow keeps the current MastodonScreen in
 * remembered state and crossfades between an account question, a request-account page and an
 * instance selector. The question's two buttons change only that local state. The other actions,
 * login by host name, and leaving the first page are handed to the view model or the caller's
 * callbacks. The two private page composables share the same dark background, header and weighted
 * spacer layout.
 */
package mastodon

import activitypub.ActivityPubLoginViewModel
import androidx.activity.compose.BackHandler
import app.altavo.login.InstanceSelectorScreen
import app.altavo.login.betaHeader
import app.altavo.login.buttonColors
import app.altavo.login.helpButton
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.buttons.PrimaryButtonWithShape
import flipboard.core.R
import theme.AppTypography

@Composable
fun mastodonAccountFlow(
    viewModel: ActivityPubLoginViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // This state alone decides which page is shown. remember keeps it across recompositions, but
    // it starts again at ACCOUNT_CONFIRMATION whenever the flow newly enters composition. Both the
    // page lambdas and the BackHandler write it.
    var currentScreen by remember { mutableStateOf(MastodonScreen.ACCOUNT_CONFIRMATION) }
    // Each change of currentScreen fades the old page out and the new one in. The branch uses
    // screen, not currentScreen, so the outgoing page keeps drawing its own content during the
    // fade.
    Crossfade(targetState = currentScreen) { screen ->
        when (screen) {
            MastodonScreen.ACCOUNT_CONFIRMATION -> showAccountChoice(
                onHasAccountClick = { currentScreen = MastodonScreen.ENTER_INSTANCE },
                onNoAccountClick = { currentScreen = MastodonScreen.SIGN_UP_INFORMATION },
                onLearnAboutFediverseClick = onShowFediverseInfo
            )
            MastodonScreen.SIGN_UP_INFORMATION -> showRequestAccount(username, onShowMastodonRequestAccount)
            // The arguments are positional: the view model's loading state, the logo, the accent
            // colour, the example host text, null, a submit callback and a cancel callback. A
            // submitted host name goes to viewModel.login with the fixed "mastodon" key and
            // onShowMastodonLogin.
            MastodonScreen.ENTER_INSTANCE -> InstanceSelectorScreen(
                viewModel.loadingState(),
                ImageVector.vectorResource(R.drawable.logo_mastodon),
                colorResource(R.color.mastodon_orange),
                "e.g. leafstack.example",
                null,
                { hostName -> viewModel.login("mastodon", hostName, onShowMastodonLogin) },
                { viewModel.cancelLogin() }
            )
        }
    }
    // It is emitted after Crossfade in the caller's layout scope, so the parent composable decides
    // where it sits.
    helpButton(onHelpClicked)
    // Back leads to the first question before it leaves the flow
    BackHandler {
        if (currentScreen != MastodonScreen.ACCOUNT_CONFIRMATION) {
            // The loading flag is cleared before leaving a sub-screen, for example when backing
            // out of ENTER_INSTANCE during a login.
            viewModel.setLoading(false)
            currentScreen = MastodonScreen.ACCOUNT_CONFIRMATION
        } else {
            // On the first page, back is not handled here and goes to the caller.
            handleBackPress()
        }
    }
}

/**
 * This page follows "Nope.". Request Account calls the callback directly and leaves currentScreen
 * unchanged.
 */
@Composable
private fun showRequestAccount(
    username: String?,
    onRequestAccountClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        betaHeader(
            ImageVector.vectorResource(R.drawable.logo_mastodon), colorResource(R.color.mastodon_orange)
        )
        // Together with the 1f spacer at the bottom, this splits free height 0.1 : 1. For example,
        // 550dp of free space gives 50dp above the text and 500dp below the button, which keeps
        // the content near the top.
        Spacer(Modifier.weight(0.1f))
        Text(
            "To use this beta feature, you need a Mastodon Account",
            Modifier.fillMaxWidth(0.9f),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = AppTypography.Body.regular()
        )
        Spacer(Modifier.height(16.dp))
        // The line appears only when a username is known. The two spans colour the label and the
        // @handle differently.
        if (username != null) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse))) {
                        append("Your Leafstack username is ")
                    }
                    withStyle(SpanStyle(color = colorResource(R.color.mastodon_purple_light))) {
                        append("@$username")
                    }
                },
                Modifier.fillMaxWidth(0.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                style = AppTypography.Body.regular()
            )
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButtonWithShape(
            "Request Account",
            onRequestAccountClick,
            colors = buttonColors(),
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(Modifier.weight(1f))
    }
}

/**
 * This is the opening page. The two buttons report back to mastodonAccountFlow, which switches
 * pages, while the fediverse callback passes straight out to the caller.
 */
@Composable
private fun showAccountChoice(
    onHasAccountClick: () -> Unit,
    onNoAccountClick: () -> Unit,
    onLearnAboutFediverseClick: () -> Unit
) {
    // Unlike showRequestAccount, this column scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        betaHeader(
            ImageVector.vectorResource(R.drawable.logo_mastodon), colorResource(R.color.mastodon_orange)
        )
        Spacer(Modifier.weight(0.1f))
        Text(
            "Do you already have a Mastodon account?",
            Modifier.fillMaxWidth(0.75f),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = AppTypography.Body.regular()
        )
        Spacer(Modifier.height(16.dp))
        // "Nope." sits on the left and "Yep!" on the right, 32dp apart, with the pair centred
        // across the full width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            PrimaryButtonWithShape(
                "Nope.",
                onNoAccountClick,
                colors = buttonColors(),
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.width(32.dp))
            PrimaryButtonWithShape(
                "Yep!",
                onHasAccountClick,
                colors = buttonColors(),
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(Modifier.weight(1f))
        // Its image, spacer and caption become further children of this Column, placed below the
        // flexible spacer.
        learnAboutFediverse(onLearnAboutFediverseClick)
    }
}

/**
 * It emits three siblings with no container of its own, so it relies on the calling Column to
 * stack them.
 */
@Composable
private fun learnAboutFediverse(onLearnAboutFediverseClick: () -> Unit) {
    // Only the logo box responds to clicks; the caption below does not.
    Box(
        Modifier
            .fillMaxWidth(0.8f)
            .clickable(onClick = onLearnAboutFediverseClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.logo_fediverse),
            contentDescription = "",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
        )
    }
    Spacer(Modifier.height(16.dp))
    Text(
        "Learn more about Leafstack, Mastodon, and the Fediverse",
        Modifier.fillMaxWidth(0.75f),
        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
        textAlign = TextAlign.Center,
        style = AppTypography.Body.regular()
    )
}

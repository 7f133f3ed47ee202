package app.compose.flip

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.flipboard.composeBridge.BridgePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Magazine
import ads.firstWebUrl
import common.isSignInRequired
import app.dialog.ConfirmDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginOptions
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import app.launch.LoginResult
import gallenex.ui.GalleNexScreen
import app.mentions.MentionsViewModel
import navigation.ActivityRepository as SectionIntents
import intents.IntentExtras
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ui.ViewUtils
import usage.UsageEventFactory

/**
 * Presents the item flip flow inside a compose bridge activity, and it must be constructed while
 * the activity can still register result launchers. The androidx rule is that
 * registerForActivityResult is called before the activity reaches STARTED, and the three launcher
 * fields below do this in their initializers. The three view models come from
 * activity.viewModels(), so they are scoped to the activity and are shared with anything else in
 * it that asks for the same types.
 */
class ItemFlipCompose(
    private val activity: FlipboardActivity
) : BridgePresenter {

    private val composeViewModel: ItemFlipViewModel by activity.viewModels()
    private val contentViewModel: MentionsViewModel by activity.viewModels()
    private val pickerViewModel: MagazinePickerViewModel by activity.viewModels()

    /**
     * TakePicture only reports success as a Boolean, so the target Uri has to be kept in the view
     * model before launch (see startCameraAction) for onCameraResult to find it.
     */
    private val cameraLauncher = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        onCameraResult(success)
    }

    /**
     * GetContent delivers null when the user leaves the picker without choosing, and onUriPicked
     * then does nothing.
     */
    private val galleryLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onUriPicked(uri)
    }

    /**
     * The magazine list is refreshed before the returned "magazine_id" is looked up, so the lookup
     * runs against the refreshed list. The flip completes only when the result carries an id and
     * that id matches a known magazine; otherwise the flow stays on its current screen.
     */
    private val magazineLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickerViewModel.refreshMagazines()
        val magazineId = result.data?.getStringExtra("magazine_id")
        if (magazineId != null) {
            val magazine = pickerViewModel.findMagazineByRemoteId(magazineId)
            if (magazine != null) {
                composeViewModel.onComplete(magazine, contentViewModel.getMentionsStringState().value, ::onComplete)
            }
        }
    }

    /**
     * The observer only forwards onStop to the compose view model, so each stop of the host
     * lifecycle reaches it.
     */
    override fun getLifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                composeViewModel.onStop()
            }
        }
    }

    @Composable
    override fun Content() {
        val keyboardController = LocalSoftwareKeyboardController.current
        val screen by composeViewModel.screen.collectAsState()
        val flag by composeViewModel.flag.collectAsState()
        // remember with no keys reads these values once per composition lifetime, so later changes
        // in the view model do not switch the mode while this content stays composed.
        val hideNavigation = remember { composeViewModel.hideNavigation }
        val useSlideTransitions = remember { composeViewModel.useSlideTransitions }

        if (!useSlideTransitions) {
            Crossfade(
                targetState = screen,
                animationSpec = tween(600),
                label = "item flip content animation"
            ) { targetScreen ->
                when (targetScreen) {
                    ItemFlipViewModel.Screen.SelectMagazines -> MagazineListContent(::handleOnBackPressed)
                    // Arguments are positional: !hideNavigation fills isPoort and flag fills
                    // showDismiss.
                    ItemFlipViewModel.Screen.SelectContent -> FlipContent(false, !hideNavigation, flag, onBackPressed = {
                        keyboardController?.hide()
                        handleOnBackPressed()
                    })
                    ItemFlipViewModel.Screen.SelectUrl -> SelectUrlContentScreen(::handleOnBackPressed)
                    ItemFlipViewModel.Screen.AddCaption -> Unit
                }
            }
        } else {
            AnimatedVisibility(
                visible = screen == ItemFlipViewModel.Screen.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                MagazineListContent(::handleOnBackPressed)
            }

            // enter and exit are recomputed on every recomposition from the current screen. Going
            // from SelectContent to AddCaption keeps showContent true, so no transition runs on
            // this layer, and the caption state is shown inside FlipContent instead.
            val showContent = screen == ItemFlipViewModel.Screen.SelectContent || screen == ItemFlipViewModel.Screen.AddCaption
            // The caption step slides in over the content, the content step itself only fades
            val enter = if (screen == ItemFlipViewModel.Screen.SelectContent) {
                fadeIn(tween(600))
            } else {
                slideInHorizontally(tween(600)) { it } + fadeIn(tween(600))
            }
            val exit = if (screen == ItemFlipViewModel.Screen.SelectContent) {
                fadeOut(tween(600))
            } else {
                slideOutHorizontally(tween(600)) { it } + fadeOut(tween(600))
            }
            AnimatedVisibility(visible = showContent, enter = enter, exit = exit) {
                FlipContent(screen == ItemFlipViewModel.Screen.AddCaption, !hideNavigation, flag, onBackPressed = {
                    keyboardController?.hide()
                    handleOnBackPressed()
                })
            }

            AnimatedVisibility(
                visible = screen == ItemFlipViewModel.Screen.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                SelectUrlContentScreen(::handleOnBackPressed)
            }
        }

        BackHandler { handleOnBackPressed() }
    }

    // Finishes the activity when the view model reports that back navigation is done.
    private fun handleOnBackPressed(): Unit {
        // Back presses finish the activity only while isPendingAccountDetails is true; otherwise
        // the press is consumed here and nothing else happens.
        if (composeViewModel.isPendingAccountDetails) {
            activity.finish()
        }
    }

    /**
     * This is the callback given to composeViewModel.onComplete. On a failure it only shows a
     * connectivity-based toast and keeps the activity open so the user can retry. On success it
     * finishes the activity, with a toast naming the magazine only when a title is present.
     */
    private fun onComplete(magazineTitle: String?, throwable: Throwable?) {
        if (throwable != null) {
            showConnectionError()
        } else {
            if (magazineTitle != null) {
                ViewUtils.showToast(activity, activity.getString(R.string.flipped_into_format, magazineTitle))
            }
            activity.finish()
        }
    }

    @Composable
    fun FlipContent(fromMagazineFlow: Boolean, isPoort: Boolean, showDismiss: Boolean, onBackPressed: () -> Unit) {
        val keyboardController = LocalSoftwareKeyboardController.current
        val uiState by composeViewModel.uiState.collectAsState()
        val mentionSuggestions by contentViewModel.getMentions().collectAsState(initial = emptyList())
        val mentionsString = contentViewModel.getMentionsStringState().value
        FlipScreenContent(
            uiState,
            composeViewModel.targetServiceId,
            fromMagazineFlow,
            composeViewModel.isSubmitEnabled(mentionsString),
            composeViewModel.screenConfig(activity),
            contentViewModel.suggestionsState,
            composeViewModel.currentUserName(),
            composeViewModel.serviceUserName("flipboard"),
            mentionSuggestions,
            isPoort,
            showDismiss,
            {
                // Placeholder priority: the magazine flow gets the image caption hint first;
                // otherwise a non-"flipboard" target service gets a "post on <service name>" hint;
                // the default service gets null.
                if (fromMagazineFlow) {
                    activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
                } else if (composeViewModel.targetServiceId != "flipboard") {
                    activity.getString(R.string.social_action_post_on_service_format, composeViewModel.targetServiceName)
                } else {
                    null
                }
            },
            contentViewModel.getTextFieldValue().value,
            mentionsString,
            { value ->
                contentViewModel.onMentionInputTextUpdated(value)
                // The value is returned unchanged after being forwarded, so the field shows the
                // typed text while the mentions view model tracks it separately.
                value
            },
            { mention -> contentViewModel.insertMention(mention) },
            {
                // Suggestions are hidden only when some mention text exists; with an empty string
                // this lambda does nothing.
                if (!mentionsString.isEmpty()) {
                    contentViewModel.hideSuggestions()
                }
            },
            ::startGalleryAction,
            ::startCameraAction,
            composeViewModel::onAddFromLinkClicked,
            onBackPressed,
            composeViewModel::clearStatus,
            {
                // Outside the magazine flow, done completes the flip into the magazine held by the
                // picker. In the magazine flow it closes the caption step instead, and a blank
                // caption also resets the mentions state, so nothing whitespace-only is carried
                // forward.
                if (!fromMagazineFlow) {
                    composeViewModel.onComplete(pickerViewModel.selectedMagazine, mentionsString, ::onComplete)
                } else {
                    keyboardController?.hide()
                    composeViewModel.onCaptionDone()
                    if (mentionsString.text.isBlank()) {
                        contentViewModel.reset()
                    }
                }
            }
        )
    }

    @Composable
    fun MagazineListContent(onBackPressed: () -> Unit) {
        // The list is collected from sortTypeFlow, so a search or sort change re-emits through
        // that flow and recomposes the list.
        val magazines by pickerViewModel.sortTypeFlow.collectAsState()
        val mentionsString = contentViewModel.getMentionsStringState().value
        MagazineListScreen(
            pickerViewModel.sortType,
            magazines,
            composeViewModel.currentUserName(),
            composeViewModel.serviceUserName("flipboard"),
            mentionsString,
            pickerViewModel::updateSearch,
            pickerViewModel::changeSortType,
            { magazine -> onMagazineSelected(magazine) },
            { onNextClicked() },
            { onSaveClicked() },
            { onDismissClicked() },
            onBackPressed
        )
        // Called after the list, so the verify-email dialog is composed over the magazine list and
        // only exists while this screen is composed.
        showVerifyEmailPrompt()
    }

    @Composable
    fun SelectUrlContentScreen(onBackPressed: () -> Unit) {
        // The fully qualified name calls the top-level composable of the same name instead of
        // recursing into this member.
        app.compose.flip.SelectUrlContentScreen(composeViewModel::onWebsiteSelectionComplete, onBackPressed)
    }

    private fun onNextClicked() {
        // A user who has to sign in first goes through the login activity; the section picker
        // opens only after onLoginResult sees a completed sign-up or login.
        if (isSignInRequired()) {
            AccountLoginActivity.startForResult(
                activity,
                composeViewModel.navFrom,
                LoginOptions(null)
            ) { result -> onLoginResult(result) }
        } else {
            launchSectionPicker()
        }
    }

    private fun onSaveClicked() {
        composeViewModel.submit()
    }

    private fun onMagazineSelected(selectedMagazine: Magazine) {
        // A selectable magazine completes the flip at once with the current mentions. Any other
        // magazine is only stored as the selection, and the user carries on from there.
        when (composeViewModel.isMagazineSelectable(selectedMagazine)) {
            true -> {
                composeViewModel.onComplete(selectedMagazine,
                    contentViewModel.getMentionsStringState().value, ::onComplete)
            }
            false -> {
                composeViewModel.setSelectedMagazine(selectedMagazine)
            }
        }
    }

    /**
     * Dismiss clears the mentions and caption state in contentViewModel and does not close the
     * activity.
     */
    private fun onDismissClicked() = contentViewModel.reset()

    @SuppressLint("MissingPermission")
    private fun showConnectionError(): Unit {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // Chooses the message from the active network: connected gives the generic error, while a
        // null network or a disconnected one gives the offline error. The takeIf turns a false
        // isConnected into null, so it falls through to the offline message.
        val messageId = network?.let { network.isConnected }?.takeIf { it }?.let{ R.string.flip_error_generic } ?: R.string.flip_error_offline
        ViewUtils.showToast(activity, messageId)
    }

    private fun startCameraAction(): Unit {
        // createCameraUri may return null, and then the camera is not launched at all. The Uri is
        // saved before launch because the result callback gets only a Boolean.
        composeViewModel.createCameraUri(activity)?.let {
            composeViewModel.setCameraUri(it)
            cameraLauncher.launch(it)
        }
    }

    private fun startGalleryAction(): Unit = galleryLauncher.launch("image/*")

    private fun onCameraResult(success: Boolean) {
        when (success) {
            // On success the saved Uri is processed with the delay flag set and then cleared, so a
            // later failed capture cannot reuse it. A success with no saved Uri does nothing.
            true -> composeViewModel.cameraUri?.let {
                processImage(it, true)
                composeViewModel.setCameraUri(null)
            }
            // A cancelled or failed capture only clears the status shown by the view model.
            false -> composeViewModel.clearStatus()
        }
    }

    private fun onUriPicked(uri: Uri?) = uri?.let { processImage(it) }

    /**
     * Images from the gallery, the camera and non-network intent streams all go through here. A
     * processing error reuses the connectivity-based toast, and success has no extra handling at
     * this level.
     */
    private fun processImage(imageUri: Uri, enableProcessDelay: Boolean = false) {
        composeViewModel.processImage(activity, imageUri, enableProcessDelay) { throwable ->
            if (throwable != null) {
                showConnectionError()
            }
        }
    }

    private fun onLoginResult(result: LoginResult) {
        // Cancelled or incomplete logins leave the user on the magazine list.
        if (result.isSignUpOrLoginCompleted) {
            launchSectionPicker()
        }
    }

    private fun launchSectionPicker() {
        val section = composeViewModel.section
        // The picker opens with the origin section's remote id when there is one, or null
        // otherwise. Its result comes back through magazineLauncher.
        magazineLauncher.launch(
            GalleNexScreen.buildIntent(
                activity,
                false,
                composeViewModel.navFrom,
                section?.remoteId
            )
        )
    }

    @Composable
    private fun showVerifyEmailPrompt() {
        // The dialog's visibility is tied to showVerifyEmailDialog. Both buttons and an outside
        // dismiss hide it, and only confirm also resends the verification email.
        AnimatedVisibility(visible = composeViewModel.showVerifyEmailDialog) {
            ConfirmDialog(
                onDismissRequest = { composeViewModel.setShowVerifyEmailDialog(false) },
                confirmButtonText = stringResource(R.string.verify_email_resend_email_button),
                onConfirm = {
                    composeViewModel.setShowVerifyEmailDialog(false)
                    composeViewModel.resendVerificationEmail()
                },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(stringResource(R.string.confirm_email_follow_up_completion_alert_title)) },
                text = {
                    Text(
                        stringResource(
                            R.string.confirm_email_follow_up_completion_alert_message,
                            composeViewModel.currentUserEmail()
                        )
                    )
                }
            )
        }
    }

    companion object {

        /**
         * Builds a presenter from a launch or share intent, or returns null after a generic error
         * toast when there is nothing to flip. The source resolves in this order: an image stream,
         * then a URL found in shared text, then the "referenceLink" extra. After that the
         * presenter's view models are seeded before first composition.
         */
        fun fromIntent(activity: FlipboardActivity, intent: Intent): ItemFlipCompose? {
            val isNewCompose = intent.getBooleanExtra("isNewComposeItem", false)
            val referenceLink = intent.getStringExtra("referenceLink")

            var urlOrUri: String? = null
            val attributionUrl: String? = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.toString()
            val shareText = intent.getStringExtra(Intent.EXTRA_TEXT)
            var importedUrl: String? = null
            shareText?.let {
                // Only the first web URL in the trimmed shared text is considered, and text
                // without one leaves importedUrl null.
                val url = shareText.trim().firstWebUrl()?.toHttpUrlOrNull()
                if (url != null && url.host == "share.publisher.example" &&
                    url.encodedPath.contains(activity.getString(R.string.share_link_path_prefix))
                ) {
                    // Share links carry the original article in their "url" parameter
                    importedUrl = url.queryParameter("url")
                    // The whole share link is kept as urlOrUri and later overrides the "referUrl"
                    // extra. If the link has no "url" parameter, importedUrl is null and this link
                    // adds no source.
                    urlOrUri = url.toString()
                } else {
                    importedUrl = url?.toString()
                }
            }

            // A new compose item may start empty, but any other launch needs at least one of a
            // reference link, a stream or a URL from the shared text.
            if (!isNewCompose && referenceLink == null && attributionUrl == null && importedUrl == null) {
                ViewUtils.showToast(activity, R.string.flip_error_generic)
                return null
            }

            val attributionMode: String?

            val sourceItemType: String? = intent.type
            var extraStream = attributionUrl
            // A stream counts as an image only when the intent type contains "image"; a null type
            // counts as not an image.
            val isImageSource = attributionUrl != null && sourceItemType?.contains("image") ?: false

            if (isImageSource) {
                attributionMode = "image"
            } else if (importedUrl != null) {
                attributionMode = "post"
                extraStream = importedUrl
            } else {
                // Fallback path: a stream that is not an image is dropped here and replaced by the
                // "referenceLink" extra, which may itself be null.
                attributionMode = intent.getStringExtra("itemType")
                extraStream = intent.getStringExtra("referenceLink")
            }

            val sourceName = IntentExtras.getNavFrom(intent)
            if (sourceName == null) {
                // An intent without a nav-from value is logged as a flip from "other_app", and the
                // same label is then used as the source.
                UsageEventFactory.createFlipUrlEvent(null, null, "other_app").submit()
            }

            return ItemFlipCompose(activity).apply {
                val section: Section? = SectionIntents.getSection(intent)
                composeViewModel.setSection(section)
                composeViewModel.setOrigin(SectionIntents.getItem(intent))
                composeViewModel.setSource(sourceName ?: "other_app")
                composeViewModel.setNavFromItemPromoted(intent.getBooleanExtra("isNavFromItemPromoted", false))
                composeViewModel.setReferUrl(urlOrUri ?: intent.getStringExtra("referUrl"))

                // With no source at all, which is only possible for new compose items, the link
                // and image steps are skipped and the flow starts empty.
                if (extraStream != null) {
                    composeViewModel.setIsUrl(true)

                    // Network URLs are loaded as links with the intent's item metadata, and a
                    // missing "dateCreated" arrives as Long.MIN_VALUE. Any other value, such as a
                    // content Uri, is parsed and handled as an image.
                    if (URLUtil.isNetworkUrl(extraStream)) {
                        composeViewModel.onLinkLoaded(
                            extraStream,
                            intent.getStringExtra("itemThumbnail"),
                            intent.getStringExtra("itemTitle"),
                            intent.getStringExtra("flipAttributionAvatar"),
                            intent.getStringExtra("flipAttributionName"),
                            intent.getStringExtra("itemAttributionName"),
                            attributionMode,
                            intent.getStringExtra("itemText"),
                            intent.getStringExtra("itemSocialId"),
                            intent.getStringExtra("itemService"),
                            intent.getLongExtra("dateCreated", Long.MIN_VALUE)
                        )
                    } else {
                        this.processImage(Uri.parse(extraStream))
                    }
                }

                // Preselection gets the explicit magazine id, the origin section's remote id and
                // whether flipping into that origin is allowed; the allow flag is true when the
                // extra is absent.
                pickerViewModel.setPreselection(
                    intent.getStringExtra("selectedMagazineId"),
                    section?.remoteId,
                    intent.getBooleanExtra("allowFlipIntoOriginSection", true)
                )

                // The target service defaults to "flipboard" and is set before setInitialMentions,
                // which receives the same id.
                val targetServiceId = intent.getStringExtra("targetServiceId") ?: "flipboard"
                composeViewModel.setTargetServiceId(targetServiceId)

                if (intent.getBooleanExtra("skipMagazineSelection", false)) {
                    composeViewModel.skipMagazineSelection()
                }

                contentViewModel.setInitialMentions(targetServiceId)
            }
        }

        /**
         * Flipping from a section marks the item as new, which passes the empty-source check in
         * fromIntent. It skips magazine selection and preselects the section by its remote id,
         * targeting the section's own service.
         */
        fun intentFromSection(context: Context, fromSection: Section, navFrom: String): Intent =
            ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                SectionIntents.putSection(this, fromSection)
                IntentExtras.putNavFrom(this, navFrom)
                putExtra("isNewComposeItem", true)
                putExtra("skipMagazineSelection", true)
                putExtra("targetServiceId", fromSection.service)
                putExtra("selectedMagazineId", fromSection.remoteId)
            }

        @Suppress("LongParameterList")
        fun intentForReflip(context: Context, fromSection: Section?, reflipItem: FeedItem, isNavFromItemPromoted: Boolean, referenceLink: String?, targetServiceId: String?, skipMagazineSelection: Boolean, itemThumbnail: String?, itemTitle: String?, flipAttributionAvatar: String?, flipAttributionName: String?, itemAttributionName: String?, itemType: String?, itemText: String?, itemSocialId: String?, service: String?, dateCreated: Long, navFrom: String): Intent =
            ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                SectionIntents.putSection(this, fromSection)
                SectionIntents.putItem(this, reflipItem)
                IntentExtras.putNavFrom(this, navFrom)

                // Flipping into the origin is disallowed only when the section's service is
                // "flipboard"; a null section gives true, because null is not equal to
                // "flipboard".
                putExtra("allowFlipIntoOriginSection", fromSection?.service != "flipboard")
                putExtra("skipMagazineSelection", skipMagazineSelection)
                putExtra("isNavFromItemPromoted", isNavFromItemPromoted)
                putExtra("targetServiceId", targetServiceId)
                // No "isNewComposeItem" is set, so fromIntent returns null when referenceLink is
                // null and the intent carries no stream or shared text.
                putExtra("referenceLink", referenceLink)
                putExtra("itemThumbnail", itemThumbnail)
                putExtra("itemTitle", itemTitle)
                putExtra("flipAttributionAvatar", flipAttributionAvatar)
                putExtra("flipAttributionName", flipAttributionName)
                putExtra("itemAttributionName", itemAttributionName)
                putExtra("itemType", itemType)
                putExtra("itemText", itemText)
                putExtra("itemSocialId", itemSocialId)
                putExtra("itemService", service)
                putExtra("dateCreated", dateCreated)
            }

        fun intentForShareUrl(context: Context, url: String, fromSection: Section?, navFrom: String, referUrl: String?): Intent =
            ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                // The URL travels as shared text with a text/plain type, so fromIntent parses it
                // through firstWebUrl and never treats it as an image stream.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra("referUrl", referUrl)
                SectionIntents.putSection(this, fromSection)
                IntentExtras.putNavFrom(this, navFrom)
            }
    }
}

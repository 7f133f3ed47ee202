/*
 * Runs a Compose screen, hosted by the bridge activity, where the user enters a magazine name and
 * description, sets the private switch and submits. The companion's intent builders write extras
 * that createScreen reads back into the activity-scoped GalleNexViewModel, which holds all form
 * state the composables read and write. Content stacks the toolbar, the form and the privacy
 * section, and guards back navigation with a discard prompt once any text exists. Submitting hands
 * a callback to the view model; on success the activity finishes with the magazine id and the
 * add-to-home flag as its result.
 */
package gallenex.ui

import ads.reporting.FlipUsageEvents
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import avatar.UserAvatar
import com.flipboard.composeBridge.BridgePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.flipboard.ui.core.R as CoreUiR
import dialogs.DialogBuilder
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import messages.UserMessages
import intents.IntentExtras as NavIntentExtras
import toolbar.ToolbarIconButton
import typography.AppTextStyles

/**
 * Compose screen for creating or editing a magazine.
 */
class GalleNexScreen(
    private val activity: ComponentActivity
) : BridgePresenter {

    /**
     * Assigned only in createScreen, so an instance built through the plain constructor throws
     * UninitializedPropertyAccessException on its first view-model access, such as in Content.
     */
    private lateinit var viewModel: GalleNexViewModel

    companion object {
        /**
         * Seeds the view model from the launch intent and returns the screen. The view model is
         * shared through the activity's ViewModelProvider, and every call rewrites its fields from
         * the intent extras.
         */
        fun createScreen(activity: ComponentActivity, intent: Intent): GalleNexScreen {
            val screen = GalleNexScreen(activity)
            screen.viewModel = ViewModelProvider(activity).get(GalleNexViewModel::class.java)
            screen.viewModel.navFrom = NavIntentExtras.getNavFrom(intent)
            val magazineId = intent.getStringExtra("magazine_id")
            // Only the edit intent carries a magazine id; without one, the form keeps whatever
            // name, description and visibility the view model already holds.
            if (magazineId != null) {
                // The lookup may return null, in which case name and description become empty
                // strings and the visibility flag becomes true.
                val magazine = AppManager.instance.currentUser.findMagazine(magazineId)
                screen.viewModel.setMagazine(magazine)
                val title = magazine?.title.orEmpty()
                // The selection range at the text length puts the cursor after the existing title,
                // so typing appends. For "Travel" the cursor sits at index 6.
                screen.viewModel.setNameState(TextFieldValue(title, TextRange(title.length)))
                val desc = magazine?.description.orEmpty()
                screen.viewModel.setDescriptionState(TextFieldValue(desc, TextRange(desc.length)))
                // The flag is the negation of the magazine's own visibility flag: a magazine whose
                // flag is true yields false here, while false or a null magazine yields true.
                screen.viewModel.setVisible(magazine?.isMagazineVisible != true)
            }
            val sectionId = intent.getStringExtra("section_id")
            // A create intent built with a null section id stores no string, so this branch is
            // skipped and the section stays unset.
            if (sectionId != null) {
                screen.viewModel.setSectionId(sectionId)
                screen.viewModel.setSection(AppManager.instance.currentUser.findSection(sectionId))
            }
            // Both branches return null when the extra is absent; the older branch also yields
            // null if the stored object is not MethodEventData, because of the safe cast.
            screen.viewModel.setNavMethod(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra("nav_method", UsageEvent.MethodEventData::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra("nav_method") as? UsageEvent.MethodEventData
                }
            )
            // Defaults to false, which is what edit intents get, since buildEditIntent never
            // writes this extra.
            screen.viewModel.setAddToHome(intent.getBooleanExtra("add_to_home", false))
            // Logged on every createScreen call, in both create and edit mode, using the section
            // id just stored.
            FlipUsageEvents.submitMagazineCreateEvent(screen.viewModel.getSectionId(), null, screen.viewModel.navFrom)
            return screen
        }

        /**
         * Builds a create-mode intent: no magazine id is written, so createScreen leaves the
         * magazine unset and reads only nav source, add-to-home and section id.
         */
        fun buildIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            NavIntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("section_id", sectionId)
            return intent
        }

        /**
         * Builds an edit-mode intent with section, magazine and nav-method extras; the keys must
         * match the strings createScreen reads.
         */
        fun buildEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            NavIntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("section_id", section.remoteId)
            intent.putExtra("magazine_id", magazine.remoteid)
            intent.putExtra("nav_method", navMethod)
            return intent
        }
    }

    /**
     * The result reaches the caller through activity.setResult in onSubmitResult, so the bridge
     * result is always null.
     */
    override fun resultData(): Void? = null

    @Composable
    override fun Content() {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(CoreUiR.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            actionButtons()
            // The weight lets the form take all height left between the toolbar and the privacy
            // section, keeping the section pinned at the bottom.
            Column(modifier = Modifier.fillMaxWidth().weight(1f, true)) {
                formContent()
            }
            visibilitySection()
        }
        // Ask before leaving when name or description has been entered
        val hasChanges = viewModel.getNameState().text.isNotEmpty() ||
            viewModel.getDescriptionState().text.isNotEmpty()
        // While disabled, back presses fall through to the activity's default handling, so an
        // empty form closes at once. Any character, even a space, enables the discard prompt.
        BackHandler(enabled = hasChanges) { onBackRequested() }
    }

    @Composable
    private fun visibilitySection() {
        Column(
            modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Tapping anywhere on the row flips the same flag the switch sets, so both paths stay
            // in step.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onVisibilityRowClicked() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.magazine_private),
                    color = colorResource(CoreUiR.color.text_primary),
                    style = AppTextStyles.Body.label
                )
                // The switch reflects the view model's visibility flag directly; it is stateless
                // here and changes only through the view model.
                Switch(
                    checked = viewModel.isVisible(),
                    onCheckedChange = { onVisibilityChanged(it) },
                    colors = SwitchDefaults.colors(checkedThumbColor = colorResource(R.color.brand_red))
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.magazine_creation_hint),
                color = colorResource(CoreUiR.color.text_tertiary),
                style = AppTextStyles.Body.hint
            )
        }
    }

    /**
     * Toggles from the current value: true becomes false and false becomes true.
     */
    private fun onVisibilityRowClicked() {
        viewModel.setVisible(!viewModel.isVisible())
    }

    /**
     * Stores the switch's new state as given, rather than toggling.
     */
    private fun onVisibilityChanged(checked: Boolean) {
        viewModel.setVisible(checked)
    }

    @Composable
    private fun formContent() {
        val authorDisplayName = viewModel.getAuthorName()
        // Remembered so that the same requester survives recomposition; the Enter handling and IME
        // actions move focus from title to description through these.
        val titleFocusRequester = remember { FocusRequester() }
        val descriptionFocusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "nameInput") {
                // Title input bound to the view model's name state, including its selection.
                TextField(
                    value = viewModel.getNameState(),
                    onValueChange = { viewModel.setNameState(it) },
                    modifier = Modifier
                        .focusRequester(titleFocusRequester)
                        .onKeyEvent { event ->
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // A hardware Enter on the title moves focus to the description and
                                // returns true, consuming the event; other keys return false and
                                // pass on.
                                descriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = AppTextStyles.Title.input,
                    placeholder = { Text(text = stringResource(R.string.magazine_title_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { descriptionFocusRequester.requestFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(CoreUiR.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
            item(key = "descriptionInput") {
                // Multi-line description input, capped at twenty visible lines, with Done as its
                // IME action.
                TextField(
                    value = viewModel.getDescriptionState(),
                    onValueChange = { viewModel.setDescriptionState(it) },
                    modifier = Modifier
                        .focusRequester(descriptionFocusRequester)
                        .onKeyEvent { event ->
                            if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Enter in the description hides the soft keyboard and is
                                // consumed; the controller may be null, so the call is skipped
                                // then.
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = AppTextStyles.Body.input,
                    placeholder = { Text(text = stringResource(R.string.magazine_description_hint)) },
                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                    maxLines = 20,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(CoreUiR.color.surface_primary_reverse_emphasis),
                        backgroundColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
            item(key = "userAvatar") {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // Unlike the byline, this requests the author name with false as its argument,
                    // so the avatar and byline may get different strings.
                    UserAvatar(32.dp, viewModel.getAuthorName(false), viewModel.getAuthorAvatarUrl())
                }
            }
            item(key = "byLine") {
                Spacer(modifier = Modifier.height(16.dp))
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    val byline = stringResource(R.string.toc_magazine_byline, authorDisplayName)
                    // Highlight the author's name inside the byline
                    val start = byline.indexOf(authorDisplayName)
                    val spanStyles = listOf(
                        AnnotatedString.Range(
                            SpanStyle(color = colorResource(CoreUiR.color.text_primary)),
                            start,
                            authorDisplayName.length + start
                        )
                    )
                    Text(
                        text = AnnotatedString(byline, spanStyles),
                        color = colorResource(CoreUiR.color.text_tertiary),
                        style = AppTextStyles.Caption.byline
                    )
                }
            }
        }
        // Keyed on Unit, so it runs once when the form enters composition and gives the title
        // field focus on open.
        LaunchedEffect(Unit) {
            titleFocusRequester.requestFocus()
        }
    }

    @Composable
    private fun actionButtons() {
        val context = LocalContext.current
        // Uses isNotBlank, so a name of only spaces keeps the check button disabled, though the
        // close button still prompts to discard it.
        val hasName = viewModel.getNameState().text.isNotBlank()
        // Both buttons are enabled only while this returns false; the check button additionally
        // needs a non-blank name.
        val submitEnabled = viewModel.isSubmitEnabledBase()
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToolbarIconButton(
                Icons.Filled.Close,
                { onCloseClicked() },
                enabled = !submitEnabled,
                tint = colorResource(CoreUiR.color.text_primary)
            )
            ToolbarIconButton(
                Icons.Filled.Check,
                { onSubmitClicked(context) },
                enabled = hasName && !submitEnabled,
                tint = colorResource(CoreUiR.color.text_primary)
            )
        }
    }

    /**
     * Reached only while BackHandler is enabled, that is, while name or description is non-empty.
     */
    private fun onBackRequested() {
        showDiscardDialog()
    }

    private fun onCloseClicked() {
        // Uses the same emptiness test as Content's BackHandler, so close and back agree on when
        // to prompt.
        val hasName = viewModel.getNameState().text.isNotEmpty()
        val hasDescription = viewModel.getDescriptionState().text.isNotEmpty()
        when {
            // With both fields empty the screen closes with no prompt and no result set.
            !hasName && !hasDescription -> activity.finish()
            else -> showDiscardDialog()
        }
    }

    /**
     * Confirming finishes the activity without setting a result; cancel leaves the screen open
     * with the form unchanged.
     */
    private fun showDiscardDialog() {
        DialogBuilder(activity)
            .setTitle(R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ -> activity.finish() }
            .setNegativeButton(R.string.cancel_button) { _, _ -> }
            .show()
    }

    /**
     * The context is captured during composition and passed through so that the callback can show
     * an error toast or message.
     */
    private fun onSubmitClicked(context: Context) {
        viewModel.submit { magazine, e -> onSubmitResult(context, magazine, e) }
    }

    private fun onSubmitResult(context: Context, magazine: Magazine?, e: Throwable?) {
        // An error takes precedence over a returned magazine; when both are null, nothing happens
        // and the screen stays open.
        when {
            e != null -> UserMessages.showError(context, R.string.compose_upload_failed_title)
            magazine != null -> {
                // Returns the saved magazine's id and the add-to-home flag to the caller, then
                // closes the screen.
                val resultIntent = Intent()
                resultIntent.putExtra("magazine_id", magazine.remoteid)
                resultIntent.putExtra("add_to_home", viewModel.isAddToHome())
                activity.setResult(Activity.RESULT_OK, resultIntent)
                activity.finish()
            }
        }
    }
}

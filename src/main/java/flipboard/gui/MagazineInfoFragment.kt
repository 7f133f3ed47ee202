/*
 * Shows a magazine's details in a Compose dialog: its title and header, description, owner
 * buttons, a notifications switch and the contributor list, with confirm dialogs for leaving the
 * magazine or removing a contributor. Only the magazine's remote id travels in the fragment
 * arguments, and the Section is looked up from it on first use. onCreate asks the view model to
 * load that section. content() then renders the view model's StateFlows and MutableStates. Each
 * tap routes through a private handler that either updates view-model state or starts another
 * screen. The invite screen's result comes back through resultLauncher and makes the view model
 * refresh the contributors.
 */
package flipboard.gui

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.di.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import viewmodelfactory.DefaultViewModelFactories
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import app.dialog.ComposeDialogFragment
import app.dialog.ConfirmDialog
import app.mentions.findAuthorLink
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import toggles.FeatureToggles

/**
 * The empty primary constructor lets the system recreate the fragment; the section then reaches it
 * only through arguments. generatedComponent() hands out the component from componentManager.
 */
class MagazineInfoFragment() : ComposeDialogFragment(), GeneratedComponentManager<Any> {
    constructor(section: Section) : this() {
        // Only remoteId is stored, not the Section itself, so the bundle survives recreation and
        // the lazy lookup below resolves it again.
        arguments = Bundle().apply { putString(ARG_SECTION_ID, section.remoteId) }
    }

    /** The magazine shown, found again by its id when the system recreates the sheet. */
    private val section: Section by lazy {
        // The first read happens in onCreate, after arguments are set. The `!!` throws if the
        // fragment was built without the section-id argument.
        FlipboardManager.instance.currentUser.getSectionById(requireArguments().getString(ARG_SECTION_ID)!!)
    }

    /**
     * Scoped to this fragment; viewModels() builds it through the defaultViewModelProviderFactory
     * getter overridden below.
     */
    private val viewModel: MagazineScreenStates by viewModels()

    // The sheet's view model comes from the app's dependency graph (MagazineScreenStates' factory).
    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /**
     * Wraps the superclass factory in the one returned by DefaultViewModelFactories, so the
     * viewModels() delegate above gets its instance from there.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is started; results are forwarded to onInviteResult.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onInviteResult(it)
    }

    override fun content(): @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each collectAsState read subscribes this composition, so any view-model update
            // recomposes the sheet with the new value.
            val sectionTitle = viewModel.title.collectAsState().value
            val sectionFeedUrl = viewModel.feedUrl.collectAsState().value
            val sectionDescription = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val actionState = viewModel.actionState.collectAsState().value
            val inviteState = viewModel.inviteState.collectAsState().value
            val authorState = viewModel.author.collectAsState().value
            val isFollowing = viewModel.isFollowing.collectAsState().value
            val commentary = viewModel.commentary.collectAsState().value
            // Delegated to state held in the view model, so the switch callback below writes
            // straight back into it.
            var notificationsChecked by viewModel.notificationsChecked
            // Plain remember, not rememberSaveable, so edit mode starts off and resets to false
            // when the fragment is recreated.
            var isEditingContributors by remember { mutableStateOf(false) }
            // The action button passes the current actionState, so the same button follows,
            // unfollows or does nothing depending on that state.
            magazineActionBar(
                actionState,
                { closeFragment() },
                { onActionClicked(actionState) },
            )
            magazineHeader(
                sectionTitle,
                authorState,
                isFollowing,
                contributors,
                commentary,
                sectionFeedUrl,
            )
            // weight(1f) gives the list whatever height is left after the action bar and header in
            // the outer Column.
            Column(
                modifier = Modifier
                    .background(colorResource(id = R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Fixed string keys keep each row's identity stable while the optional items above
                // and below appear and disappear.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    if (sectionDescription.isNotEmpty()) {
                        item(key = "description") {
                            magazineDescription(sectionDescription)
                        }
                    }
                    // Only the owner gets these buttons. The first callback opens the invite
                    // screen and the second opens the magazine editor.
                    if (actionState == MagazineScreenStates.ActionState.Owner) {
                        item(key = "ownerActions") {
                            editDeleteButtons(
                                { openInvite() },
                                { openEditor() },
                            )
                        }
                    }
                    // Hidden entirely when the global notifications toggle is off, whatever
                    // notificationsChecked holds.
                    if (FeatureToggles.isNotificationsEnabled()) {
                        item(key = "notificationSection") {
                            notificationsSection(notificationsChecked) { checked ->
                                notificationsChecked = checked
                            }
                        }
                    }
                    // The trailing lambda flips edit mode, which every contributor row below
                    // receives as isEditingContributors.
                    item(key = "contributorHeader") {
                        contributorsSection(
                            actionState,
                            inviteState,
                            contributors.isNotEmpty(),
                            false,
                            { onInviteStateClicked(inviteState) },
                        ) {
                            isEditingContributors = !isEditingContributors
                        }
                    }
                    // The author is drawn as a separate row ahead of the contributors. Its profile
                    // tap opens the section's profileSectionLink, and its last callback is empty,
                    // so it cannot be selected for removal.
                    if (authorState != null) {
                        item(key = "ownerItem") {
                            contributorRow(
                                authorState.authorDisplayName.orEmpty(),
                                null,
                                authorState.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                { openSectionLink(section.meta.profileSectionLink?.toValidSectionLink()) },
                                {},
                            )
                        }
                    }
                    // For each contributor, the name falls back from authorDisplayName to text to
                    // "". The image falls back from originalURL to mediumURL to smallURL, so one
                    // with only smallURL shows that.
                    itemsIndexed(
                        contributors,
                        key = { _, item -> item.id ?: "" },
                    ) { index, contributor ->
                        contributorRow(
                            contributor.authorDisplayName ?: contributor.text.orEmpty(),
                            contributor.authorDescription,
                            contributor.authorImage?.run { originalURL ?: mediumURL ?: smallURL },
                            isEditingContributors,
                            isLast = index == contributors.lastIndex,
                            onProfileSelected = { openSectionLink(findAuthorLink(contributor.sectionLinks.orEmpty())) },
                        ) {
                            selectContributor(contributor)
                        }
                    }
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // Both dialogs stay in the composition and show only when their view-model visibility
            // flag is set.
            RemoveContributorDialog()
            LeaveDialog(section.title ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including after recreation, and is the first access that
        // resolves the lazy section.
        viewModel.loadSection(section)
    }

    @Composable
    private fun LeaveDialog(sectionTitle: String) {
        // Confirming leaves the magazine through the view model; dismissing only clears the
        // visibility flag.
        AnimatedVisibility(visible = viewModel.showLeaveDialog) {
            ConfirmDialog(
                onDismissRequest = { viewModel.setLeaveDialogVisible(false) },
                confirmButtonText = stringResource(flipboard.core.R.string.community_group_confirm_leave),
                onConfirm = { viewModel.leaveSection(section) },
                dismissButtonText = stringResource(flipboard.core.R.string.cancel_button),
                title = { Icon(Icons.Default.ExitToApp, contentDescription = null) },
                text = {
                    Text(stringResource(flipboard.core.R.string.community_group_leave_dialog_message, *arrayOf<Any>(sectionTitle)))
                },
            )
        }
    }

    @Composable
    private fun RemoveContributorDialog() {
        // onConfirm reads selectedContributor at the moment of the tap. onDismiss clears the
        // selection, while onDismissRequest only hides the dialog.
        AnimatedVisibility(visible = viewModel.showRemoveDialog) {
            ConfirmDialog(
                onDismissRequest = { viewModel.setRemoveDialogVisible(false) },
                confirmButtonText = stringResource(flipboard.core.R.string.remove_button),
                onConfirm = { viewModel.removeContributor(section, viewModel.selectedContributor.value) },
                dismissButtonText = stringResource(flipboard.core.R.string.cancel_button),
                onDismiss = { viewModel.selectedContributor.value = null },
                title = { Icon(Icons.Default.Delete, contentDescription = null) },
                text = {
                    val displayName = viewModel.selectedContributor.value?.authorDisplayName ?: ""
                    Text(
                        stringResource(
                            flipboard.core.R.string.magazine_info_remove_contributor_confirmation_message,
                            *arrayOf<Any>(displayName),
                        ),
                    )
                },
            )
        }
    }

    private fun closeFragment() {
        // Closes through the dialog's back handling, taking the same path as the system back
        // button; does nothing if the dialog is gone.
        dialog?.onBackPressed()
    }

    private fun onActionClicked(actionState: MagazineScreenStates.ActionState) {
        // Only Follow and Unfollow act here; Owner and any other state ignore the tap.
        when (actionState) {
            MagazineScreenStates.ActionState.Follow -> {
                viewModel.follow(section)
            }

            MagazineScreenStates.ActionState.Unfollow -> {
                viewModel.unfollow(section)
            }

            else -> {}
        }
    }

    /** The contributors' header button: leave the magazine (after confirming) or invite others. */
    private fun onInviteStateClicked(inviteState: MagazineScreenStates.InviteState) {
        when (inviteState) {
            MagazineScreenStates.InviteState.Leave -> viewModel.setLeaveDialogVisible(true)
            // Verify also leads to the invite screen, the same as InviteOthers.
            MagazineScreenStates.InviteState.InviteOthers, MagazineScreenStates.InviteState.Verify -> openInvite()
            MagazineScreenStates.InviteState.None -> {}
        }
    }

    private fun openEditor() {
        // Skipped when detached; the cast requires the host activity to be a FlipboardActivity and
        // throws otherwise.
        activity?.let { viewModel.openMagazineEditor(it as FlipboardActivity, section) }
    }

    private fun openInvite() {
        activity?.let {
            // The launcher is handed over so the invite screen's result returns to onInviteResult.
            viewModel.openInviteContributors(
                it as FlipboardActivity,
                section,
                resultLauncher,
            )
        }
    }

    private fun openSectionLink(link: ValidSectionLink?) {
        // Returns early when the fragment has no context; a null link opens nothing.
        val context = context ?: return
        if (link != null) {
            viewModel.sectionLinkHandler().open(context, link, "magazine_view")
        }
    }

    private fun selectContributor(contributor: Commentary) {
        // The selection is set before the dialog shows, so the dialog text can read the
        // contributor's name.
        viewModel.selectedContributor.value = contributor
        viewModel.setRemoveDialogVisible(true)
    }

    private fun onInviteResult(activityResult: ActivityResult) {
        // Only RESULT_OK triggers a refresh, so a cancelled invite leaves the list unchanged.
        if (activityResult.resultCode == Activity.RESULT_OK) {
            viewModel.refreshContributors()
        }
    }

    companion object {
        /**
         * Shared by the section constructor, which writes the id, and the lazy section lookup,
         * which reads it.
         */
        private const val ARG_SECTION_ID = "section_id"

        /**
         * Equivalent to calling the section constructor directly.
         */
        fun newInstance(section: Section) = MagazineInfoFragment(section)
    }
}

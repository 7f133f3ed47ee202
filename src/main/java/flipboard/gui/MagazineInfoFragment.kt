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
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import app.dialog.ConfirmDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import toggles.FeatureToggles

class MagazineInfoFragment(private val section: Section) : ComposeDialogFragment() {
    private val viewModel: MagazineScreenStates by viewModels()

    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onInviteResult(it)
    }

    override val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val sectionTitle = viewModel.title.collectAsState().value
            val sectionFeedUrl = viewModel.feedUrl.collectAsState().value
            val sectionDescription = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val actionState = viewModel.actionState.collectAsState().value
            val inviteState = viewModel.inviteState.collectAsState().value
            val authorState = viewModel.author.collectAsState().value
            val isFollowing = viewModel.isFollowing.collectAsState().value
            val commentary = viewModel.commentary.collectAsState().value
            var notificationsChecked by viewModel.notificationsChecked
            var isEditingContributors by remember { mutableStateOf(false) }
            MagazineActions(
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
            Column(
                modifier = Modifier
                    .background(colorResource(id = R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    if (sectionDescription.isNotEmpty()) {
                        item(key = "description") {
                            magazineDescription(sectionDescription)
                        }
                    }
                    if (actionState == MagazineScreenStates.ActionState.Owner) {
                        item(key = "ownerActions") {
                            editDeleteButtons(
                                { openInvite() },
                                { openEditor() },
                            )
                        }
                    }
                    if (FeatureToggles.isNotificationsEnabled()) {
                        item(key = "notificationSection") {
                            notificationsSection(notificationsChecked) { checked ->
                                notificationsChecked = checked
                            }
                        }
                    }
                    item(key = "contributorHeader") {
                        inviteSection(
                            actionState,
                            inviteState,
                            contributors,
                            isEditingContributors,
                        ) {
                            isEditingContributors = !isEditingContributors
                        }
                    }
                    if (authorState != null) {
                        item(key = "ownerItem") {
                            contributorRow(
                                authorState.authorDisplayName,
                                null,
                                authorState.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                contributors.isEmpty(),
                                true,
                                { openSectionLink(section.author.profileSectionLink?.toValidSectionLink()) },
                                {},
                            )
                        }
                    }
                    itemsIndexed(
                        contributors,
                        key = { _, item -> item.id ?: "" },
                    ) { _, contributor ->
                        contributorsSummary(
                            contributor,
                            isEditingContributors,
                            { openSectionLink(contributor.sectionLinks?.firstOrNull { it.isProfileLink }) },
                        ) {
                            selectContributor(contributor)
                        }
                    }
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            RemoveContributorDialog()
            LeaveDialog(section.title ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadSection(section)
    }

    @Composable
    private fun LeaveDialog(sectionTitle: String) {
        AnimatedVisibility(visible = viewModel.showLeaveDialog) {
            ConfirmDialog(
                onDismiss = { viewModel.setLeaveDialogVisible(false) },
                title = stringResource(flipboard.core.R.string.community_group_confirm_leave),
                onConfirm = { viewModel.leaveSection(section) },
                cancelText = stringResource(flipboard.core.R.string.cancel_button),
                icon = { Icon(Icons.Default.ExitToApp, contentDescription = null) },
                dialogText = {
                    Text(stringResource(flipboard.core.R.string.community_group_leave_dialog_message, *arrayOf<Any>()))
                },
            )
        }
    }

    @Composable
    private fun RemoveContributorDialog() {
        AnimatedVisibility(visible = viewModel.showRemoveDialog) {
            ConfirmDialog(
                onDismiss = { viewModel.setRemoveDialogVisible(false) },
                title = stringResource(flipboard.core.R.string.remove_button),
                onConfirm = { viewModel.removeContributor(section, viewModel.selectedContributor.value) },
                cancelText = stringResource(flipboard.core.R.string.cancel_button),
                onCancel = { viewModel.selectedContributor.value = null },
                icon = { Icon(Icons.Default.Delete, contentDescription = null) },
                dialogText = {
                    val displayName = viewModel.selectedContributor.value?.displayName ?: ""
                    Text(
                        stringResource(
                            flipboard.core.R.string.magazine_info_remove_contributor_confirmation_message,
                            *arrayOf<Any>(),
                        ),
                    )
                },
            )
        }
    }

    private fun closeFragment() {
        dialog?.onBackPressed()
    }

    private fun onActionClicked(actionState: MagazineScreenStates.ActionState) {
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

    private fun openEditor() {
        activity?.let { viewModel.openMagazineEditor(it as FlipboardActivity, section) }
    }

    private fun openInvite() {
        activity?.let {
            viewModel.openInviteContributors(
                it as FlipboardActivity,
                section,
                resultLauncher,
            )
        }
    }

    private fun openSectionLink(link: ValidSectionLink?) {
        val context = context ?: return
        if (link != null) {
            viewModel.sectionLinkHandler().open(context, link, "magazine_view")
        }
    }

    private fun selectContributor(contributor: Commentary) {
        viewModel.selectedContributor.value = contributor
        viewModel.setRemoveDialogVisible(true)
    }

    private fun onInviteResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            viewModel.refreshContributors()
        }
    }

    companion object {
        fun newInstance(section: Section) = MagazineInfoFragment(section)
    }
}

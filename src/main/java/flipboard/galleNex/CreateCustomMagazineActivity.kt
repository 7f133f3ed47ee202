/*
 * Collects a name, an optional description and a privacy choice, then creates either a board from
 * picked sources or a magazine (optionally a group magazine) through the user service, and returns
 * the new id as an activity result. The sealed Mode decides which ViewFlipper page is shown, which
 * back handler is registered and what the create button does; assigning `mode` applies all of that
 * in one setter. The board flow steps from SourcesMode to BoardMode (source picker on page 1) and
 * optionally to ContentSheetMode (section picker on page 2), and each nested mode keeps the
 * previous one in lastMode so closing a page can restore it. launch writes intent extras that
 * onCreate reads back under the same keys, and finish is overridden to slide the sheet away before
 * the activity really closes.
 */
package flipboard.galleNex

import ui.ViewUtils
import Q8.textChanges
import rxutil.applySchedulers
import lifecycle.bind
import rx.EmptyConsumer
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import ads.ItemListUtils
import ads.setTitleRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.search.SectionPicker
import flipboard.io.FlipNetwork
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.AddToMagazineEvent
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaximumBoardsException
import flipboard.service.Section
import flipboard.service.User
import ga.SourcePresenter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ads.reporting.FlipUsageEvents
import ads.reporting.submitBoardEvent
import ads.reporting.submitMagazineVisibilityEvent
import pb.Observable
import dialogs.ErrorDialogBuilder

class CreateCustomMagazineActivity : FlipboardActivity() {

    private val contentSheetView: View by bindView(R.id.create_magazine_content)
    private val spaceView: View by bindView(R.id.create_magazine_space)
    val titleView: FLEditText by bindView(R.id.create_magazine_title)
    private val descriptionView: FLEditText by bindView(R.id.create_magazine_description)
    private val createButton: IconButton by bindView(R.id.create_magazine_button)
    private val privacyTextView: TextView by bindView(R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by bindView(R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by bindView(R.id.create_magazine_mode_text)
    private val viewFlipper: ViewFlipper by bindView(R.id.create_magazine_view_flipper)

    /**
     * Filled from intent extras in onCreate; the defaults here only hold before that runs.
     */
    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var boardTitle: String? = null
    private var sectionId: String? = null
    /**
     * Starts as SourcesMode, but onCreate always reassigns it from the magazine_type extra before
     * any view work depends on it.
     */
    var mode: Mode =
        Mode.SourcesMode()
        set(value) {
            // The old mode's back listener is removed only when the new page index is not higher.
            // Going forward, for example BoardMode (1) to ContentSheetMode (2), gives 1 >= 2
            // false, so the board listener stays registered under the section picker. Coming back
            // gives 2 >= 1, which removes the sheet's listener.
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.run {
                    this@CreateCustomMagazineActivity.removeOnBackPressedListener(this)
                }
            }
            // Only SourcesMode counts as the default heading. In it the privacy toggle is hidden
            // and the label reads as a statement rather than an option.
            val isDefaultHeading = value is Mode.SourcesMode
            if (isDefaultHeading) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }

            field = value

            // The child at pageIndex must already be in the flipper. showSourcePicker and
            // showPickerView add their view before they assign the mode that points at it.
            viewFlipper.displayedChild = value.pageIndex
            value.onBackPressedListener?.let {
                addOnBackPressedListener(it)
            }
            // INVISIBLE rather than GONE, so the toggle keeps its space and the row layout does
            // not shift between modes.
            privacyToggle.visibility = if (isDefaultHeading) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(
                when {
                    isDefaultHeading -> R.string.make_a_magazine_for_specific_sources_title
                    value is Mode.GroupMode -> {
                        R.string.make_a_magazine_for_sharing_in_group_title
                    }

                    else -> R.string.make_a_magazine_for_collecting_title
                }
            )
        }
    /**
     * Remote ids of the sources chosen in the source picker, replaced whole on each picker change.
     * createBoard sends them, and closePicker uses them to restore the button's enabled look.
     */
    private var sourceIds = emptyList<String>()

    override fun getPageName(): String = "create_custom_magazine"

    /**
     * The default back behaviour is replaced, so a back press with typed text asks before
     * discarding.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        confirmClose()
    }

    private fun confirmClose() {
        // Either field holding non-blank text triggers the prompt; both empty or whitespace-only
        // finish at once.
        if (!titleView.text.isNullOrBlank() || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        val intent = this.intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        boardTitle = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        // Null when the extra is absent, true only when it equals the private key, and false for
        // any other value.
        val prefillMagazineVisibility = intent.getStringExtra("extra_prefill_magazine_visibility")?.let {
            it == MagazineVisibility.privateMagazine.key
        }
        // A missing type defaults to the Board key. Board has no branch of its own, so it falls to
        // SourcesMode through else.
        val magazineType = intent.getIntExtra("magazine_type", MagazineType.Board.key)
        mode = when (magazineType) {
            MagazineType.Magazine.key -> {
                Mode.MagazineMode()
            }

            MagazineType.GroupMagazine.key -> {
                Mode.GroupMode()
            }

            else -> {
                Mode.SourcesMode()
            }
        }

        // A prefilled visibility wins whenever present; only without one does group mode start
        // private. launch defaults the prefill to public, so a group launch with default arguments
        // starts with the toggle off.
        privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMode)

        // Tapping the empty area above the sheet behaves like back.
        spaceView.setOnClickListener { confirmClose() }

        // The button look follows whether the title is non-blank. distinctUntilChanged reacts only
        // on blank/non-blank transitions, and each of those also clears a shown title error.
        titleView.textChanges()
            .map { it.isNotBlank() }
            .distinctUntilChanged()
            .doOnNext {
                setButtonEnabled(it)
                titleView.error = null
            }
            .subscribe()
        // Set after the subscription above, so the prefilled text goes through it and updates the
        // button look.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
        }
        titleView.requestFocus()
        createButton.setText(if (mode is Mode.GroupMode) R.string.invite_contributors_short_button else R.string.next_button)
        // The blank check here is the real guard, because setButtonEnabled only changes colour and
        // the click still arrives.
        createButton.setOnClickListener {
            if (titleView.text.toString().isBlank()) {
                titleView.requestFocus()
                titleView.error = getString(R.string.name_your_magazine_error)
            } else {
                // SourcesMode only opens the source picker; the board is created later from
                // BoardMode with the collected sourceIds. Magazine and group modes create straight
                // away.
                when (mode) {
                    is Mode.SourcesMode -> {
                        showSourcePicker()
                    }

                    is Mode.MagazineMode -> {
                        galleNex()
                    }

                    is Mode.GroupMode -> {
                        galleNex()
                    }

                    is Mode.BoardMode -> {
                        createBoard(titleView.text.toString(), descriptionView.text.toString(), sourceIds)
                    }

                    is Mode.ContentSheetMode -> {
                        closePicker()
                    }
                }
            }
        }

        // Posted so the views have been measured. The sheet starts below the screen by its own
        // height plus the button height and slides up over 300 ms.
        contentSheetView.post {
            contentSheetView.run {
                translationY = (height + createButton.height).toFloat()
                animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300L)
            }

            createButton.run {
                translationY = height.toFloat()
                animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300L)
            }
        }
        FlipUsageEvents.submitMagazineCreateEvent(
            sectionId, rootTopicId, navFrom
        )
    }

    /**
     * Each call builds a fresh presenter. Its view is added as flipper child 1 before the mode
     * switch that shows that index, and the back listener removes it again so the next call does
     * not stack a second child.
     */
    private fun showSourcePicker() {
        val searchSourcePresenter = SourcePresenter(
            context = this,
            didChange = {
                setButtonEnabled(it.isNotEmpty())
                sourceIds = it.map {
                    it.remoteId
                }
            },
            suggestedClicked = {
                this.showPickerView(it)
            }
        )
        viewFlipper.addView(searchSourcePresenter.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        // Undoing the picker restores the Next label and SourcesMode. Returning true reports the
        // back press as handled.
        val backPressedListener = OnBackPressedListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            viewFlipper.removeView(searchSourcePresenter.view)
            createButton.setText(R.string.next_button)
            setButtonEnabled(true)
            mode = Mode.SourcesMode()
            true
        }

        // The current mode, normally SourcesMode, is kept as lastMode so the section picker can
        // later return here.
        mode = Mode.BoardMode(mode, backPressedListener)
        createButton.setText(R.string.done_button)
        // Dimmed until at least one source is chosen through didChange.
        setButtonEnabled(false)
        ViewUtils.hideKeyboard(createButton)
    }

    /**
     * The section picker currently shown on page 2, or null when none is open.
     */
    private var pickerView: View? = null

    private fun showPickerView(model: SourcePresenter) {
        // Choosing a section adds it to the source presenter and closes the picker at once, which
        // returns to the board page.
        val view = SectionPicker(this, null, true) { section ->
            model.addSection(section)
            closePicker()
        }.view
        pickerView = view
        viewFlipper.addView(view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        setButtonEnabled(true)

        val compose = FlipboardActivity.OnBackPressedListener {
            closePicker(); true
        }
        // Wraps the current BoardMode so closePicker can restore it through lastMode.
        mode = Mode.ContentSheetMode(mode, compose)
    }

    private fun closePicker() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // Picker removal is skipped when none is open, for example a button tap in
        // ContentSheetMode after the view is already gone.
        pickerView?.let {
            viewFlipper.removeView(it)
        }
        pickerView = null
        // Modes without a lastMode (the three page-0 modes) are left unchanged.
        mode.lastMode?.let {
            mode = it
        }
        setButtonEnabled(sourceIds.isNotEmpty())
    }

    private fun createBoard(boardName: String, boardDescription: String, sources: List<String>) {
        createButton.showProgress(getString(R.string.create_magazine_progress_text))
        // A blank description is sent as null rather than an empty string.
        FlipboardManager.instance.userService.service.createBoard(
            boardName,
            if (boardDescription.isBlank()) null else boardDescription,
            sources,
        ).bind(this)
            .flatMap { response: BoardsResponse ->
                User.globalEventBus.post(
                    BoardCreatedEvent(
                        FlipboardManager.instance.currentUser,
                        (response.results.first() as TocSection).remoteid
                    )
                )
                // When adding to home, the chain waits for the favorite call and then maps back to
                // the board response, so later steps always receive a BoardsResponse.
                if (addToHome) {
                    FlipNetwork.addFavorite(Section(response.results.first() as TocSection), "board_creation")
                        .map { response }
                } else {
                    Observable.just(response)
                }
            }
            .applySchedulers()
            .y {
                createButton.hideProgress()
            }
            .doOnError { throwable ->
                submitBoardEvent("bag_feed", 0, navFrom)
                // Only the maximum-boards failure gets its own message; every other error shows
                // the generic retry text.
                val errorId: Int = if (throwable is MaximumBoardsException) {
                    R.string.home_maximum_number_error_message
                } else {
                    R.string.please_try_again_later
                }
                val errorDialog = ErrorDialogBuilder()
                errorDialog.setTitle(R.string.compose_upload_failed_title)
                errorDialog.setMessage(errorId)
                errorDialog.show(this@CreateCustomMagazineActivity, "error_creating_board")
                throwable.printStackTrace()
            }
            .doOnNext { createBoardsResponse: BoardsResponse ->
                val createdBoard = createBoardsResponse.results[0] as TocSection
                submitBoardEvent("bag_feed", 1, navFrom, createdBoard)
                val data = Intent()
                data.putExtra("magazine_id", createdBoard.remoteid)
                data.putExtra("add_to_home", addToHome)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            .subscribe(EmptyConsumer())
    }

    private fun galleNex() {
        // Read once at the start. The same value is sent to the server and reported in both the
        // success and failure analytics.
        val boardVisibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }

        createButton.showProgress(getString(R.string.create_magazine_progress_text))

        // The title is sent untrimmed, while the description is trimmed and stays null when
        // absent.
        FlipboardManager.instance.userService.service.galleNex(
            titleView.text.toString(),
            descriptionView.text?.trim()?.toString(),
            boardVisibility.key
        )
            .bind(this)
            .map { response ->
                response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { response: Magazine ->
                FlipboardManager.instance.currentUser.addMagazine(response)
                if (addToHome) {
                    FlipNetwork.addFavorite(
                        Section(
                            response.remoteid,
                            "magazine",
                            response.title,
                            "flipboard",
                            null,
                            response.magazineVisibility == MagazineVisibility.privateMagazine,
                        ),
                        "magazine_creation"
                    ).map { response }
                } else {
                    Observable.just(response)
                }
            }
            .applySchedulers()
            .z {
                createButton.hideProgress()
            }
            .doOnError { throwable ->
                submitMagazineVisibilityEvent(boardVisibility, 0, navFrom, null)
                val errorDialog = ErrorDialogBuilder()
                errorDialog.setTitle(R.string.compose_upload_failed_title)
                errorDialog.setMessage(R.string.please_try_again_later)
                errorDialog.show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                throwable.printStackTrace()
            }
            .doOnNext { response: Magazine ->
                if (mode is Mode.GroupMode) {
                    val user = FlipboardManager.instance.currentUser
                    val sectionForSectionIdentifier = user.findSection(response.remoteid)
                    val section = sectionForSectionIdentifier ?: Section(
                        response.remoteid,
                        response.feedType,
                        response.title,
                        response.service,
                        response.imageURL,
                        !response.isMagazineVisible
                    )

                    // The add-to-magazine event is posted only with a non-blank root topic id;
                    // null or blank skips it.
                    rootTopicId?.let { rootTopicId ->
                        if (!rootTopicId.isNullOrBlank()) {
                            User.globalEventBus.post(AddToMagazineEvent(user, section, rootTopicId, boardTitle))
                        }
                    }
                }
                // The description length is reported as null when the magazine has no description.
                submitMagazineVisibilityEvent(
                    boardVisibility,
                    1,
                    navFrom,
                    response.description?.length,
                    ItemListUtils.getAuthStrippedRemoteId(response.remoteid),
                    response.title
                )
                val data = Intent()
                data.putExtra("magazine_id", response.remoteid)
                data.putExtra("add_to_home", addToHome)
                // This extra is only ever written as true; callers see it missing for non-group
                // magazines.
                if (mode is Mode.GroupMode) {
                    data.putExtra("magazine_was_group", true)
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Only the text colour changes (white or half-white). Click handlers must validate input
     * themselves.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        val colorId = if (enabled) R.color.white else R.color.white_50
        createButton.setTextColor(ViewUtils.getColor(this, colorId))
    }

    /**
     * Confirming finishes with the slide-out; cancelling only dismisses the dialog and keeps the
     * input.
     */
    private fun showDiscardDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
            }
            .show()
    }

    override fun finish() {
        // Page 0 slides the form sheet away; any picker page slides the whole flipper, since the
        // sheet may not be what is showing.
        val view = if (viewFlipper.displayedChild == 0) {
            contentSheetView
        } else {
            viewFlipper
        }
        view.animate()
            .translationY((view.height + createButton.height).toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(
                object : AnimatorListenerAdapter() {
                    // The real finish runs only after the slide ends, with no window transition,
                    // so it does not replace the custom animation.
                    override fun onAnimationEnd(animation: Animator) {
                        super@CreateCustomMagazineActivity.finish()
                        overridePendingTransition(0, 0)
                    }
                }
            )
        createButton.animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
    }

    // pageIndex is the ViewFlipper child shown while the mode is active.
    sealed class Mode(
        val pageIndex: Int,
        val lastMode: Mode?,
        val onBackPressedListener: FlipboardActivity.OnBackPressedListener?,
    ) {
        /**
         * The three page-0 modes have no previous mode and no back listener; they differ only in
         * heading and in the create action.
         */
        class SourcesMode : Mode(0, null, null)
        class GroupMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        /**
         * Page 1 holds the source picker added by showSourcePicker.
         */
        class BoardMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(1, lastMode, onBackPressedListener)

        /**
         * Page 2 holds the section picker added by showPickerView.
         */
        class ContentSheetMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(2, lastMode, onBackPressedListener)
    }

    companion object {
        /**
         * Every extra key written here must match the key onCreate reads.
         */
        fun launch(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            boardTitle: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            activityResultListener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null,
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra("magazine_type", type.key)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("rootTopicId", rootTopicId)
            intent.putExtra("title", boardTitle)
            intent.putExtra("extra_section_id", sectionId)
            // Null values are left out, so onCreate reads null for them. Passing null for the
            // visibility makes a group magazine start private.
            if (prefillTitle != null) {
                intent.putExtra("extra_prefill_title", prefillTitle)
            }
            if (prefillMagazineVisibility != null) {
                intent.putExtra("extra_prefill_magazine_visibility", prefillMagazineVisibility.key)
            }
            // A result listener uses the activity's own result mechanism; otherwise the platform's
            // request-code result is used.
            if (activityResultListener != null) activity.startForResult(intent, requestCode, activityResultListener)
            else activity.startActivityForResult(intent, requestCode)
            // No window animation, since onCreate slides the sheet in itself.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * key is the value carried in the intent; Board's key is also the default onCreate uses when
     * the extra is missing.
     */
    enum class MagazineType(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }
}

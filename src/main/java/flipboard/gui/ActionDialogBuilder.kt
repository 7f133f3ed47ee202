/*
 * Assembles a sheet dialog with a title, a description and up to two action buttons. Callers get a
 * builder from create or createFromResources, which fill in the text, attach contentView to the
 * dialog and apply the drag and cancel flags. They then chain setPrimaryAction, setSecondaryAction
 * and setOnDismissListener, each of which returns the same builder, and finally call show(). Each
 * button click dismisses the dialog first and then runs the caller's callback.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.View
import ui.ViewUtils

/**
 * The constructor is private, so every builder goes through create, which attaches contentView to
 * the dialog before any action is set.
 */
class ActionDialogBuilder private constructor(private val activity: Activity) {
    /**
     * One dialog and one content view exist per builder, and every setter changes these same
     * instances.
     */
    private val dialog = SwitcherSheet(activity)
    private val contentView = EduSheetView(activity)

    fun setOnDismissListener(onDismiss: (() -> Unit)): ActionDialogBuilder {
        // The DialogInterface argument is dropped because onDismiss takes no parameters; button
        // clicks also end in dialog.dismiss().
        dialog.setOnDismissListener { dispatchDismiss(onDismiss, it) }
        return this
    }

    private fun dispatchDismiss(onDismiss: () -> Unit, dialogInterface: DialogInterface) {
        onDismiss()
    }

    fun setPrimaryAction(
        actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}
    ): ActionDialogBuilder {
        // activity.getString throws Resources.NotFoundException if the id is not a string
        // resource.
        val actionPrimary = activity.getString(actionPrimaryResId)
        return setPrimaryAction(actionPrimary, onPrimaryActionClick)
    }

    fun setPrimaryAction(
        actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit
    ): ActionDialogBuilder {
        // The button is made visible only here, so a button that is never set keeps whatever
        // visibility EduSheetView gives it; calling this again replaces the text and the listener.
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.text = actionPrimaryText
        contentView.actionButtonPrimary.setOnClickListener {
            onPrimaryButtonClicked(this, onPrimaryActionClick, it)
        }
        return this
    }

    private fun onPrimaryButtonClicked(
        builder: ActionDialogBuilder, onPrimaryActionClick: () -> Unit, view: View?
    ) {
        // The dialog is dismissed before the callback runs, so the callback can open another
        // dialog without this one still showing.
        builder.dialog.dismiss()
        onPrimaryActionClick()
    }

    fun setSecondaryAction(
        actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {}
    ): ActionDialogBuilder {
        val actionSecondary = activity.getString(actionSecondaryResId)
        return setSecondaryAction(actionSecondary, onSecondaryActionClick)
    }

    fun setSecondaryAction(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = {}
    ): ActionDialogBuilder {

        // This mirrors setPrimaryAction: the button becomes visible, its text and listener are
        // replaced, and a click dismisses before running the callback.
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.text = actionSecondaryText
        contentView.actionButtonSecondary.setOnClickListener {
            onSecondaryButtonClicked(
                this, onSecondaryActionClick, it
            )
        }
        return this
    }

    private fun onSecondaryButtonClicked(
        builder: ActionDialogBuilder, onSecondaryActionClick: () -> Unit, view: View?
    ) {
        builder.dialog.dismiss()
        onSecondaryActionClick()
    }

    fun show() {
        // Showing a window for a finishing activity can throw WindowManager.BadTokenException, so
        // in that case the call does nothing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Factory to create an ActionDialog.
     *
     * @param activity the activity to attach the dialog to
     * @param titleResId the resource id for the title
     * @param descriptionResId the resource id for the description
     * @param enableClickableLinks if links in the description should be clickable
     */
    companion object {
        /**
         * Both resource ids are resolved to strings through the activity, and the work goes to
         * create with the same flag defaults.
         */
        fun createFromResources(
            activity: Activity,
            titleResId: Int,
            descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialogBuilder {

            val newDialog = create(
                activity = activity,
                titleText = activity.getString(titleResId),
                descriptionText = activity.getString(descriptionResId),
                swipeDismissable = swipeDismissable,
                cancelable = cancelable,
                enableClickableLinks = enableClickableLinks
            )
            return newDialog
        }

        fun create(
            activity: Activity,
            titleText: CharSequence,
            descriptionText: CharSequence,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialogBuilder {

            val builder = ActionDialogBuilder(activity)
            ViewUtils.setText(builder.contentView.titleTextView, titleText)
            ViewUtils.setText(builder.contentView.descriptionTextView, descriptionText)
            // Without LinkMovementMethod, link spans in the description are drawn but do not react
            // to taps.
            if (enableClickableLinks) {
                builder.contentView.descriptionTextView.movementMethod =
                    LinkMovementMethod.getInstance()
            }
            builder.dialog.setContentView(builder.contentView)
            // swipeDismissable is passed to setDraggable, and cancelable decides whether the
            // dialog can be cancelled without pressing a button.
            builder.dialog.setDraggable(swipeDismissable)
            builder.dialog.setCancelable(cancelable)

            return builder
        }
    }

}

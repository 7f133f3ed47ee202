/*
 * Builds a bottom sheet dialog from tappable action rows, headers, dividers and custom views, then
 * shows it. Each add call creates or inflates a view, appends it to the list inside a content
 * container inflated once at construction, and returns the builder so calls can be chained. A
 * running count tracks custom views, action rows and the loading spinner, but not headers or
 * dividers. While that count is zero, show logs a non-fatal error and does not open the dialog.
 * The container becomes the dialog's content only inside show.
 */
package ads

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R
import flipboard.gui.bindDimen
import ui.ViewUtils

class ActionSheetBuilder(private val context: Context) {

    companion object {
        fun create(context: Context): ActionSheetBuilder {
            return ActionSheetBuilder(context)
        }
    }

    /**
     * Pixel sizes for each divider: the thickness is its height, and the overflow spacing is its
     * left and right inset.
     */
    private val dividerThickness: Int by context.bindDimen(R.dimen.item_divider_thickness)
    private val overflowSpacing: Int by context.bindDimen(R.dimen.item_space_overflow)
    /**
     * Theme colors are resolved once, at construction. The text color and the icon tint both come
     * from the textPrimary attribute, and they are the defaults when a color resource id of 0 is
     * passed.
     */
    private val dividerColor = ViewUtils.getThemeColor(context, R.attr.dividerDefault)
    @ColorInt private val textPrimaryColor = ViewUtils.getThemeColor(context, R.attr.textPrimary)
    @ColorInt private val defaultIconTint = ViewUtils.getThemeColor(context, R.attr.textPrimary)
    /**
     * One dialog serves the whole builder: the row click handlers, showDoneButton, the listener
     * setters, show and dismiss all act on this instance.
     */
    private val dialog = BottomSheetDialog(context)

    /**
     * Inflated without a parent, so it is attached nowhere until show hands it to the dialog.
     */
    private val contentContainer = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val actionList = contentContainer.findViewById<ViewGroup>(R.id.bottom_sheet_content_view)
    private val doneButton = contentContainer.findViewById<View>(R.id.bottom_sheet_done_button)

    private var loadingView: BusySpinnerLayout? = null
    /**
     * Counts only the entries that let show proceed. Headers and dividers never change it, so a
     * sheet holding only headers is never shown.
     */
    private var actionCount = 0

    /**
     * A custom view counts as an action, unlike headers, info headers and dividers.
     */
    fun addCustomView(view: View): ActionSheetBuilder {
        actionList.addView(view)
        actionCount++
        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheetBuilder {
        val headerView = LayoutInflater.from(context).inflate(R.layout.action_list_header, actionList, false) as TextView
        headerView.text = headerText
        actionList.addView(headerView)
        return this
    }

    fun addInfoHeaderRes(@StringRes stringResId: Int): ActionSheetBuilder {
        val text = actionList.context.resources.getString(stringResId)
        return addInfoHeader(text)
    }

    fun addInfoHeader(headerText: CharSequence): ActionSheetBuilder {
        val infoHeaderView = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, actionList, false) as TextView
        infoHeaderView.text = headerText
        actionList.addView(infoHeaderView)
        return this
    }

    /**
     * A resource id of 0 means no resource was given, and it selects the theme divider color.
     */
    fun addDivider(@ColorRes dividerColorResId: Int = 0): ActionSheetBuilder {
        val dividerView = View(context)
        dividerView.setBackgroundColor(
            if (dividerColorResId != 0)
                ViewUtils.getColor(context, dividerColorResId)
            else
                dividerColor
        )

        // Each divider spans the full width, is dividerThickness tall, and is inset on both sides
        // by overflowSpacing.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerThickness)
        layoutParams.leftMargin = overflowSpacing
        layoutParams.rightMargin = overflowSpacing
        actionList.addView(dividerView, layoutParams)
        return this
    }

    /**
     * Resolves each resource id into a string, color or drawable. An id of 0 falls back to the
     * theme default (or to null for the description and icon) before the row is built by
     * addActionItem. For example, titleColorResId = 0 gives textPrimaryColor.
     */
    fun addAction(
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int = 0,
            @ColorRes titleColorResId: Int = 0,
            @ColorRes descriptionColorResId: Int = 0,
            @DrawableRes iconResId: Int = 0,
            @ColorRes iconTintColorResId: Int = 0,
            iconBadgeUrl: String? = null,
            selected: Boolean = false,
            titleCompoundDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionListItemHolder) -> Unit,
    ): ActionSheetBuilder {
        // A title id of 0 adds nothing and leaves actionCount unchanged.
        if (titleResId == 0) return this

        val title = context.resources.getString(titleResId)
        val description = if (descriptionResId != 0) context.resources.getString(descriptionResId) else null

        addActionItem(
                title = title,
                description = description,
                titleColor = if (titleColorResId != 0) ViewUtils.getColor(context, titleColorResId) else textPrimaryColor,
                descriptionColor = if (descriptionColorResId != 0) ViewUtils.getColor(context, descriptionColorResId) else textPrimaryColor,
                iconDrawable = if (iconResId != 0) ViewUtils.getDrawable(context, iconResId) else null,
                iconTintColor = if (iconTintColorResId != 0) ViewUtils.getColor(context, iconTintColorResId) else defaultIconTint,
                iconBadgeUrl = iconBadgeUrl,
                titleCompoundDrawable = titleCompoundDrawable,
                selected = selected,
                dismissOnClick = dismissOnClick,
                onActionClickListener = onActionClickListener,
        )

        return this
    }

    fun addActionItem(
            title: CharSequence,
            description: CharSequence? = null,
            @ColorInt titleColor: Int = textPrimaryColor,
            @ColorInt descriptionColor: Int = textPrimaryColor,
            iconDrawable: Drawable? = null,
            @ColorInt iconTintColor: Int? = defaultIconTint,
            iconBadgeUrl: String? = null,
            selected: Boolean = false,
            titleCompoundDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionListItemHolder) -> Unit,
    ): ActionSheetBuilder {
        // A blank title, whether empty or whitespace only, drops the row without counting it.
        if (title.isBlank()) return this

        val holder = ActionListItemHolder(actionList)
        // The listener runs before the dismiss, so it gets the holder while the sheet is still
        // open. With dismissOnClick false, the sheet stays open after the tap.
        holder.itemView.setOnClickListener {
            onActionClickListener(holder)
            if (dismissOnClick) {
                dialog.dismiss()
            }
        }

        holder.titleView.text = title
        holder.titleView.setTextColor(titleColor)
        ViewUtils.setTextOrGone(holder.descriptionView, description)
        holder.descriptionView.setTextColor(descriptionColor)

        if (titleCompoundDrawable != null) {
            // The drawable goes after the title. setCompoundDrawables uses the drawable's own
            // bounds, so callers must pass a drawable whose bounds are already set.
            holder.titleView.setCompoundDrawables(null, null, titleCompoundDrawable, null)
            holder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.item_space_small)
        }

        ViewUtils.setIcon(holder.iconView, iconDrawable)
        iconTintColor?.let { holder.iconView.setColorFilter(it) }

        // Badge visibility is set on both branches, so every row states it explicitly.
        if (iconBadgeUrl != null) {
            holder.badgeView.setBadgeUrl(iconBadgeUrl)
            holder.badgeView.visibility = View.VISIBLE
        } else {
            holder.badgeView.visibility = View.GONE
        }

        holder.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE

        actionList.addView(holder.itemView)
        actionCount++

        return this
    }

    /**
     * Inflates with actionList as the parent only to get matching layout params. The view is not
     * attached or counted until the caller passes it to addCustomView.
     */
    fun inflateLayout(@LayoutRes layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionList, false)
    }

    /**
     * Besides revealing the done button, this makes the sheet open fully expanded. Its show
     * listener replaces any earlier one set on the dialog.
     */
    fun showDoneButton(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)

        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    /**
     * Safe to repeat: setLoading(true) twice adds one spinner and raises the count by 1, and
     * setLoading(false) removes it and lowers the count by 1. While the spinner is present it
     * counts as an action, so a sheet holding only the spinner can still be shown.
     */
    fun setLoading(show: Boolean): ActionSheetBuilder {
        if (show && loadingView == null) {
            loadingView = BusySpinnerLayout(context)
            actionList.addView(loadingView)
            actionCount++
        } else if (!show && loadingView != null) {
            actionList.removeView(loadingView)
            actionCount--
            loadingView = null
        }

        return this
    }

    /**
     * The dialog is only filled and shown once at least one counted entry exists.
     */
    fun show() {
        if (actionCount < 1) {
            CrashReporter.logNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }

        dialog.setContentView(contentContainer)
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}

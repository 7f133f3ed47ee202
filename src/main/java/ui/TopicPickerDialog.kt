package ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import flipboard.model.TopicInfo

/**
 * A dialog that offers topics to pick (the local topics near the user, the topics to add to
 * Home), or only a title, a message and its buttons. With [showTopicPicker] it opens with a
 * spinner until [setTopics] gives the topics. The positive button hands the checked topics to
 * [setOnTopicsSelected]'s callback (and the builder's [Builder.setOnTopicsConfirmed]); the
 * [Listener] hears how it ended: the topics shown, those picked, which button, and whether the
 * topics had finished loading.
 */
class TopicPickerDialog private constructor(private val builder: Builder) {

    /** How the dialog ended. */
    interface Listener {
        fun onResult(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean,
        )
    }

    private val context = builder.context
    private val topics = ArrayList<TopicInfo>()
    private val checked = LinkedHashSet<TopicInfo>()
    private var finishedLoading = !builder.showTopicPicker
    private var onTopicsSelected: ((Set<TopicInfo>) -> Unit)? = null
    private var answered = false

    private val spinner = ProgressBar(context)
    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice)
    private val list = ListView(context).apply {
        choiceMode = if (builder.multiSelect || builder.showTopicPicker) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
        adapter = this@TopicPickerDialog.adapter
        setOnItemClickListener { _, _, position, _ -> onTopicClicked(position) }
    }

    private val dialog: AlertDialog

    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            addView(spinner)
            addView(list)
        }
        val alert = AlertDialog.Builder(context)
            .setTitle(builder.title)
            .setMessage(builder.message)
            .setView(content)
            .setPositiveButton(builder.positiveText) { dialogInterface, _ -> onPositive(dialogInterface) }
        builder.negativeText?.let { text -> alert.setNegativeButton(text) { dialogInterface, _ -> onNegative(dialogInterface) } }
        alert.setOnCancelListener { dialogInterface -> onNegative(dialogInterface) }
        dialog = alert.create()
        spinner.visibility = if (builder.showTopicPicker) View.VISIBLE else View.GONE
        val preselected = builder.preselectedTopics
        if (preselected.isNotEmpty()) {
            setTopics(preselected.toMutableList())
            finishedLoading = !builder.showTopicPicker
            spinner.visibility = if (builder.showTopicPicker) View.VISIBLE else View.GONE
            preselected.forEach { topic -> check(topics.indexOf(topic), true) }
        } else {
            list.visibility = View.GONE
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)

    fun updateTitle(title: CharSequence) = dialog.setTitle(title)

    fun updateMessage(message: CharSequence) = dialog.setMessage(message)

    /** The topics to pick from; the spinner gives way to them. */
    fun setTopics(topicList: MutableList<TopicInfo>) {
        topics.clear()
        topics.addAll(topicList)
        adapter.clear()
        adapter.addAll(topics.map { it.title ?: it.remoteid })
        checked.retainAll(topics.toSet())
        list.clearChoices()
        topics.forEachIndexed { index, topic -> list.setItemChecked(index, topic in checked) }
        finishedLoading = true
        spinner.visibility = View.GONE
        list.visibility = View.VISIBLE
    }

    /** [onSelected] gets the checked topics when the positive button is pressed. */
    fun setOnTopicsSelected(onSelected: (Set<TopicInfo>) -> Unit) {
        onTopicsSelected = onSelected
    }

    private fun onTopicClicked(position: Int) {
        val topic = topics.getOrNull(position) ?: return
        val nowChecked = list.isItemChecked(position)
        if (nowChecked && builder.maxSelections >= 0 && checked.size >= builder.maxSelections) {
            // Past the limit: the tap is undone and the caller told (with the topic's title).
            list.setItemChecked(position, false)
            builder.onSelectionLimitReached?.invoke(topic.title ?: topic.remoteid)
            return
        }
        if (!builder.multiSelect && !builder.showTopicPicker) checked.clear()
        if (nowChecked) checked.add(topic) else checked.remove(topic)
    }

    private fun check(position: Int, value: Boolean) {
        if (position < 0) return
        list.setItemChecked(position, value)
        if (value) checked.add(topics[position]) else checked.remove(topics[position])
    }

    private fun onPositive(dialogInterface: DialogInterface) {
        if (answered) return
        answered = true
        builder.onPositive(dialogInterface)
        val choices = LinkedHashSet(checked)
        onTopicsSelected?.invoke(choices)
        builder.onTopicsConfirmed?.invoke(choices)
        builder.listener?.onResult(ArrayList(topics), choices, true, finishedLoading)
    }

    private fun onNegative(dialogInterface: DialogInterface) {
        if (answered) return
        answered = true
        builder.onNegative(dialogInterface)
        builder.listener?.onResult(ArrayList(topics), emptySet(), false, finishedLoading)
    }

    /**
     * The dialog's texts (resources or text), its buttons' actions and [listener]. A null
     * negative text gives no negative button.
     */
    class Builder(
        val context: Context,
        val showTopicPicker: Boolean,
        val title: CharSequence,
        val message: CharSequence,
        val positiveText: CharSequence,
        val negativeText: CharSequence?,
        val onPositive: (DialogInterface) -> Unit,
        val onNegative: (DialogInterface) -> Unit,
        val listener: Listener?,
    ) {
        constructor(
            context: Context,
            showTopicPicker: Boolean,
            @StringRes title: Int,
            @StringRes message: Int,
            @StringRes positiveText: Int,
            @StringRes negativeText: Int?,
            onPositive: (DialogInterface) -> Unit,
            onNegative: (DialogInterface) -> Unit,
            listener: Listener?,
        ) : this(
            context, showTopicPicker, context.getString(title), context.getString(message),
            context.getString(positiveText), negativeText?.let { context.getString(it) }, onPositive, onNegative, listener
        )

        internal var maxSelections = -1
        internal var preselectedTopics: Set<TopicInfo> = emptySet()
        internal var onSelectionLimitReached: ((String) -> Unit)? = null
        internal var multiSelect = false
        internal var onTopicsConfirmed: ((Set<TopicInfo>) -> Unit)? = null

        /** At most [max] topics can be checked; -1 for no limit. */
        fun setMaxSelections(max: Int) = apply { maxSelections = max }

        /** The topics shown and checked from the start. */
        fun setPreselectedTopics(topics: MutableSet<TopicInfo>) = apply { preselectedTopics = topics }

        /** Told (with the topic's title) when a tap would check more than the maximum. */
        fun setOnSelectionLimitReached(onLimit: (String) -> Unit) = apply { onSelectionLimitReached = onLimit }

        /** Several topics can be checked. */
        fun setMultiSelect(multi: Boolean) = apply { multiSelect = multi }

        /** Gets the checked topics when the positive button is pressed. */
        fun setOnTopicsConfirmed(onConfirmed: (Set<TopicInfo>) -> Unit) = apply { onTopicsConfirmed = onConfirmed }

        fun build(): TopicPickerDialog = TopicPickerDialog(this)

        /** Builds the dialog and shows it. */
        fun show(): TopicPickerDialog = build().also { it.show() }
    }
}

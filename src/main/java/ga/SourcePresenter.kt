package ga

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The source page of the magazine builder: a checkable list of sources, at first the sections the
 * user follows (suggestions, unchecked), and above it a row that asks for more: a tap on it hands
 * this presenter to [suggestedClicked] (the builder opens its section picker, whose pick comes back
 * through [addSection]). Every change of what is checked hands the checked sources to [didChange].
 */
class SourcePresenter(
    context: Context,
    private val didChange: (List<Section>) -> Unit,
    private val suggestedClicked: (SourcePresenter) -> Unit,
) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.source_presenter, null, false)
    private val searchRow: TextView = view.findViewById(R.id.source_presenter_search)
    private val list: ListView = view.findViewById(R.id.source_presenter_list)
    private val sources = mutableListOf<Section>()
    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice)

    init {
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = adapter
        // Cover stories is the user's home, not a source.
        FlipboardManager.instance.currentUser.sections.filterNot { it.isHiddenFromToc }.forEach { add(it) }
        list.setOnItemClickListener { _, _, _, _ -> didChange(checkedSources) }
        searchRow.setOnClickListener { suggestedClicked(this) }
    }

    /** The sources checked, in the list's order. */
    val checkedSources: List<Section>
        get() = sources.filterIndexed { index, _ -> list.isItemChecked(index) }

    /** Checks [section], adding it to the list first when it is not there yet. */
    fun addSection(section: Section) {
        val index = sources.indexOfFirst { it.matchesRemoteId(section.remoteId) }.takeIf { it >= 0 } ?: add(section)
        list.setItemChecked(index, true)
        didChange(checkedSources)
    }

    private fun add(section: Section): Int {
        sources += section
        adapter.add(section.title ?: section.remoteId)
        return sources.size - 1
    }
}

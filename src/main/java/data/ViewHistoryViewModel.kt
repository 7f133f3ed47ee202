package data

import androidx.lifecycle.ViewModel
import flipboard.history.ViewHistoryDatabase
import flipboard.history.ViewHistoryEntity
import androidx.lifecycle.LiveData

/** The view history screen's data: the entries, newest first, kept while the screen lives. */
class ViewHistoryViewModel : ViewModel() {

    val database: ViewHistoryDatabase get() = ViewHistoryDatabase.instance

    /** The entries, newest view first, updated as views are recorded or the history is cleared. */
    val items: LiveData<List<ViewHistoryEntity>> by lazy { database.dao.getAll() }
}

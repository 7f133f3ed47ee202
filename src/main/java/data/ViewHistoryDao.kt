package data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import flipboard.history.ViewHistoryEntity
import androidx.lifecycle.LiveData

/** Reads and writes the view_history table. */
@Dao
interface ViewHistoryDao {

    /**
     * Records a view (off the main thread). An item viewed again replaces its row (same id), so
     * it carries the new time and moves up the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: ViewHistoryEntity)

    /** Every entry, newest view first; a new list is sent whenever the table changes. */
    @Query("SELECT * FROM view_history ORDER BY time_viewed DESC")
    fun getAll(): LiveData<List<ViewHistoryEntity>>
}

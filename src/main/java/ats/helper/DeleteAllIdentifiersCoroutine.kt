package ats.helper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// removes all the identifiers from the local database
internal suspend fun LRAtsManagerHelper.deleteAllIdentifiers() {
    // Runs on the IO dispatcher; with no database, nothing is deleted.
    withContext(Dispatchers.IO) {
        // delete all identifiers from database
        database()?.deleteAll()
    }
}
